/*
 * Stand-in for the svarog framework's SvWorkflow (com.prtech.svarog), written from its callers in
 * prinolin: moving an object to a status saves it as a new version with that status.
 */
package com.prtech.svarog;

import com.prtech.svarog_common.DbDataObject;

public class SvWorkflow extends SvCore {

	public SvWorkflow(SvCore parent) {
		super(parent);
	}

	public void moveObject(DbDataObject object, String status) throws SvException {
		object.setStatus(status);
		new SvWriter(this).saveObject(object);
	}
}
