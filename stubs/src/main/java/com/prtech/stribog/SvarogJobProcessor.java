/*
 * Stand-in for the stribog batch job processor (com.prtech.stribog), written from its callers in
 * prinolin.
 */
package com.prtech.stribog;

import com.prtech.svarog.SvException;
import com.prtech.svarog_common.DbDataObject;

public class SvarogJobProcessor {
	private final String sessionId;

	public SvarogJobProcessor(String sessionId) {
		this.sessionId = sessionId;
	}

	public void invalidateOldData(DbDataObject job) throws SvException {
	}

	public void generateObjects(DbDataObject job) throws SvException {
	}

	public void generateJobTasks(DbDataObject job) throws SvException {
	}

	public void generateTasks(DbDataObject job) throws SvException {
	}
}
