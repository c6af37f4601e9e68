/*
 * Plain stand-in for the stribog batch processor's worker manager (com.prtech.stribog.Managers),
 * written from its callers in prinolin: it holds the workers registered with it.
 */
package com.prtech.stribog.Managers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.prtech.stribog.Workers.ISvarogInterruptWorker;

public class SvarogInterruptWorkerManager {
	final List<ISvarogInterruptWorker> workers = new CopyOnWriteArrayList<ISvarogInterruptWorker>();

	public void registerManager(SvarogPoolManager poolManager) {
	}

	public void registerWorker(ISvarogInterruptWorker worker) {
		workers.add(worker);
	}
}
