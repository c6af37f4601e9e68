/*
 * Stand-in for the svarog framework's SvWriter (com.prtech.svarog), written from its callers in
 * prinolin: saves objects as new versions on the connection and transaction of the instance it is
 * made from. A save is atomic; it is committed at once only when the connection is in auto-commit
 * mode or autoCommit is asked for.
 */
package com.prtech.svarog;

import java.sql.SQLException;
import java.util.Map;

import org.joda.time.DateTime;

import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;

public class SvWriter extends SvCore {

	public SvWriter(SvCore parent) {
		super(parent);
	}

	public void saveObject(DbDataObject object) throws SvException {
		saveObject(object, false);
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
		try {
			boolean connAutoCommit = conn.getAutoCommit();
			if (connAutoCommit)
				conn.setAutoCommit(false);
			try {
				DateTime now = new DateTime();
				for (DbDataObject o : objects.getItems())
					writeObject(conn, o, instanceUser.getObject_id(), now);
				if (connAutoCommit || autoCommit)
					conn.commit();
			} catch (SQLException e) {
				if (connAutoCommit)
					conn.rollback();
				throw e;
			} finally {
				if (connAutoCommit)
					conn.setAutoCommit(true);
			}
		} catch (SQLException e) {
			throw new SvException("system.error.sql", null, e);
		}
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
