/*
 * Stand-in for the svarog framework's SvWriter (com.prtech.svarog), written from its callers in
 * prinolin: saves objects as new versions on the connection and transaction of the instance it is
 * made from. A save is atomic and, while the connection is in auto-commit mode, committed at once;
 * a save with autoCommit false turns the connection's auto-commit off, so that it waits for
 * dbCommit.
 */
package com.prtech.svarog;

import java.util.Map;

import org.joda.time.DateTime;

import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;

public class SvWriter extends SvCore {

	public SvWriter(SvCore parent) {
		super(parent);
	}

	public void saveObject(DbDataObject object) throws SvException {
		saveObject(object, true);
	}

	public void saveObject(DbDataObject object, boolean autoCommit) throws SvException {
		DbDataArray one = new DbDataArray();
		one.addDataItem(object);
		saveObject(one, autoCommit);
	}

	/**
	 * Saves every object in one transaction.
	 */
	public void saveObject(DbDataArray objects, boolean autoCommit) throws SvException {
		if (!autoCommit)
			setAutoCommit(false);
		DateTime now = new DateTime();
		atomically(() -> {
			for (DbDataObject o : objects.getItems())
				writeObject(conn, o, instanceUser.getObject_id(), now);
		});
	}

	/**
	 * Saves a copy of the object as a new object of the same type and parent, and returns it.
	 */
	public DbDataObject cloneObject(DbDataObject object, boolean withValues, boolean withStatus) throws SvException {
		DbDataObject clone = new DbDataObject();
		clone.setObject_type(object.getObject_type());
		clone.setParent_id(object.getParent_id());
		clone.setStatus(object.getStatus());
		for (Map.Entry<String, Object> e : object.getValues())
			clone.setVal(e.getKey(), e.getValue());
		saveObject(clone);
		return clone;
	}
}
