/*
 * Stand-in for the stribog batch processor's worker manager (com.prtech.stribog.Managers), written
 * from its callers in prinolin.
 */
package com.prtech.stribog.Managers;

import com.prtech.stribog.Workers.ISvarogInterruptWorker;

public class SvarogInterruptWorkerManager {

	public void registerManager(SvarogPoolManager poolManager) {
	}

	public void registerWorker(ISvarogInterruptWorker worker) {
	}
}
