/*
 * Plain stand-in for the stribog batch job processor (com.prtech.stribog), written from its callers
 * in prinolin. A job (type 72) gets one job object (SVAROG_JOB_OBJECT, type 77) per object of its
 * JOB_OBJECT_TYPE, and one OPEN task (SVAROG_JOB_TASK, type 76) per job object, both under the job.
 * A task's TASK_TYPE is the first <master repo>_task_type object under the job's parent (its job
 * type), else 0; its PARAMS name the job object.
 */
package com.prtech.stribog;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.prtech.svarog.SvConf;
import com.prtech.svarog.SvException;
import com.prtech.svarog.SvReader;
import com.prtech.svarog.SvWriter;
import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;

public class SvarogJobProcessor {
	static final Logger log4j = LogManager.getLogger(SvarogJobProcessor.class.getName());
	private final String sessionId;

	public SvarogJobProcessor(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Ends the job's earlier job objects and tasks.
	 */
	public void invalidateOldData(DbDataObject job) throws SvException {
		SvReader svr = new SvReader(sessionId);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		try (PreparedStatement ps = svr.dbGetConn().prepareStatement("UPDATE " + SvConf.getDefaultSchema() + "."
				+ SvConf.getMasterRepo() + " SET DT_DELETE = ? WHERE PARENT_ID = ? AND OBJECT_TYPE IN (76, 77) AND DT_DELETE > ?")) {
			ps.setTimestamp(1, now);
			ps.setLong(2, job.getObject_id());
			ps.setTimestamp(3, now);
			ps.executeUpdate();
		} catch (SQLException e) {
			log4j.error("Can't invalidate the data of job " + job.getObject_id(), e);
			throw new SvException("system.error.sql", null);
		} finally {
			svr.release();
		}
	}

	public void generateObjects(DbDataObject job) throws SvException {
		SvReader svr = new SvReader(sessionId);
		try {
			DbDataArray jobObjects = new DbDataArray();
			for (DbDataObject o : svr.getObjects(null, (Long) job.getVal("JOB_OBJECT_TYPE"), null, 0, 0).getItems()) {
				DbDataObject jobObject = new DbDataObject();
				jobObject.setObject_type(77L);
				jobObject.setParent_id(job.getObject_id());
				jobObject.setVal("JOB_OBJECT_ID", o.getObject_id());
				jobObjects.addDataItem(jobObject);
			}
			new SvWriter(svr).saveObject(jobObjects, true);
		} finally {
			svr.release();
		}
	}

	public void generateJobTasks(DbDataObject job) throws SvException {
		generateTasks(job);
	}

	public void generateTasks(DbDataObject job) throws SvException {
		SvReader svr = new SvReader(sessionId);
		try {
			DbDataArray taskTypes = svr.getObjectsByParentId(job.getParent_id(),
					SvReader.getTypeIdByName(SvConf.getMasterRepo() + "_task_type"), null, 0, 0);
			Long taskType = taskTypes.getItems().isEmpty() ? 0L : taskTypes.getItems().get(0).getObject_id();
			DbDataArray tasks = new DbDataArray();
			for (DbDataObject jobObject : svr.getObjectsByParentId(job.getObject_id(), 77L, null, 0, 0).getItems()) {
				DbDataObject task = new DbDataObject();
				task.setObject_type(76L);
				task.setParent_id(job.getObject_id());
				task.setStatus("OPEN");
				task.setVal("TASK_TYPE", taskType);
				task.setVal("PARAMS", "JOB_OBJECT_ID=" + jobObject.getVal("JOB_OBJECT_ID"));
				tasks.addDataItem(task);
			}
			new SvWriter(svr).saveObject(tasks, true);
		} finally {
			svr.release();
		}
	}
}
