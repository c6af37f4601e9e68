/*
 * Stand-in for the stribog batch processor's pool manager (com.prtech.stribog.Managers), written
 * from its callers in prinolin.
 */
package com.prtech.stribog.Managers;

public class SvarogPoolManager {
	private final String sessionId;

	public SvarogPoolManager(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setWorkManager(SvarogInterruptWorkerManager workManager) {
	}

	public void shutdown() {
	}

	public boolean cleanPurgedTasks() {
		return false;
	}

	public int pollTasks() {
		return 0;
	}
}
