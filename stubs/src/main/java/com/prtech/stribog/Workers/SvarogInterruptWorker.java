/*
 * Stand-in for the stribog batch processor's worker (com.prtech.stribog.Workers), written from its
 * callers in prinolin.
 */
package com.prtech.stribog.Workers;

import com.prtech.stribog.Managers.SvarogInterruptWorkerManager;

public class SvarogInterruptWorker implements ISvarogInterruptWorker {
	private final String sessionId;

	public SvarogInterruptWorker(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setManager(SvarogInterruptWorkerManager manager) {
	}

	@Override
	public void shutDown() {
	}
}
