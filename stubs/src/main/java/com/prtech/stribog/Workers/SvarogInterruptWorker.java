/*
 * Plain stand-in for the stribog batch processor's worker (com.prtech.stribog.Workers), written
 * from its callers in prinolin: it runs the tasks handed to it, one at a time on its own thread, by
 * marking them DONE.
 */
package com.prtech.stribog.Workers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.prtech.stribog.Managers.SvarogInterruptWorkerManager;
import com.prtech.svarog.SvReader;
import com.prtech.svarog.SvWriter;
import com.prtech.svarog_common.DbDataObject;

public class SvarogInterruptWorker implements ISvarogInterruptWorker {
	static final Logger log4j = LogManager.getLogger(SvarogInterruptWorker.class.getName());
	private final String sessionId;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public SvarogInterruptWorker(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setManager(SvarogInterruptWorkerManager manager) {
	}

	public Future<?> execute(Long taskId) {
		return executor.submit(() -> {
			SvReader svr = null;
			try {
				svr = new SvReader(sessionId);
				DbDataObject task = svr.getObjectById(taskId, 76L, null);
				task.setStatus("DONE");
				new SvWriter(svr).saveObject(task);
			} catch (Exception e) {
				log4j.error("Task " + taskId + " failed", e);
			} finally {
				if (svr != null)
					svr.release();
			}
		});
	}

	@Override
	public void shutDown() {
		executor.shutdownNow();
	}
}
