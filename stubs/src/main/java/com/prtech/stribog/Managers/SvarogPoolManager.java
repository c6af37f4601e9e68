/*
 * Plain stand-in for the stribog batch processor's pool manager (com.prtech.stribog.Managers),
 * written from its callers in prinolin: each poll hands the OPEN tasks (type 76) that no worker
 * holds yet to the registered workers in turn.
 */
package com.prtech.stribog.Managers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.prtech.stribog.Workers.SvarogInterruptWorker;
import com.prtech.svarog.SvReader;
import com.prtech.svarog_common.DbDataObject;
import com.prtech.svarog_common.DbSearchCriterion;

public class SvarogPoolManager {
	static final Logger log4j = LogManager.getLogger(SvarogPoolManager.class.getName());
	private final String sessionId;
	private SvarogInterruptWorkerManager workManager;
	private final Map<Long, Future<?>> handedOut = new ConcurrentHashMap<Long, Future<?>>();
	private volatile boolean shut;
	private int next;

	public SvarogPoolManager(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setWorkManager(SvarogInterruptWorkerManager workManager) {
		this.workManager = workManager;
	}

	public void shutdown() {
		shut = true;
	}

	/**
	 * Forgets the tasks their workers finished, and answers whether any are still being run.
	 */
	public boolean cleanPurgedTasks() {
		handedOut.values().removeIf(Future::isDone);
		return !handedOut.isEmpty();
	}

	/**
	 * Answers how many tasks it handed out.
	 */
	public int pollTasks() {
		if (shut || workManager == null || workManager.workers.isEmpty())
			return 0;
		SvReader svr = null;
		int handed = 0;
		try {
			svr = new SvReader(sessionId);
			for (DbDataObject task : svr.getObjects(new DbSearchCriterion("STATUS", DbSearchCriterion.DbCompareOperand.EQUAL, "OPEN"),
					76L, null, 0, 0).getItems()) {
				if (handedOut.containsKey(task.getObject_id()))
					continue;
				SvarogInterruptWorker worker = (SvarogInterruptWorker) workManager.workers.get(next++ % workManager.workers.size());
				handedOut.put(task.getObject_id(), worker.execute(task.getObject_id()));
				handed++;
			}
		} catch (Exception e) {
			log4j.error("Can't poll the tasks", e);
		} finally {
			if (svr != null)
				svr.release();
		}
		return handed;
	}
}
