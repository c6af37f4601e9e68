/*
 * Stand-in for the svarog framework's SvWriter (com.prtech.svarog), written from its callers in
 * prinolin: saves objects as new versions on the connection and transaction of the instance it is
 * made from. A save is atomic and, while the connection is in auto-commit mode, committed at once;
 * a save with autoCommit false turns the connection's auto-commit off, so that it waits for
 * dbCommit.
 */
package com.prtech.svarog;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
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
	 * Saves a copy of the object as a new object of the same type and parent, and returns it. With
	 * withChildren its current child objects are copied too, recursively, each under its new
	 * parent; with withLinks the current links of those children are copied as well, each copied
	 * object standing in for its original.
	 */
	public DbDataObject cloneObject(DbDataObject object, boolean withChildren, boolean withLinks) throws SvException {
		DateTime now = new DateTime();
		Map<Long, Long> clones = new LinkedHashMap<Long, Long>();
		DbDataObject clone = copy(object, object.getParent_id());
		atomically(() -> {
			writeObject(conn, clone, instanceUser.getObject_id(), now);
			clones.put(object.getObject_id(), clone.getObject_id());
			if (withChildren)
				cloneChildren(object.getObject_id(), clone.getObject_id(), clones, now);
			if (!withLinks)
				return;
			Map<Long, DbDataObject> links = new LinkedHashMap<Long, DbDataObject>();
			for (Long original : clones.keySet())
				if (!original.equals(object.getObject_id()))
					for (DbDataObject l : select(conn, "SELECT * FROM " + view(5L) + " WHERE (LINK_OBJ_ID_1 = ? OR LINK_OBJ_ID_2 = ?)"
							+ " AND DT_DELETE > ?", List.of(original, original, new Timestamp(now.getMillis())), 5L).getItems())
						links.putIfAbsent(l.getObject_id(), l);
			for (DbDataObject l : links.values()) {
				DbDataObject link = copy(l, l.getParent_id());
				for (String side : new String[] { "LINK_OBJ_ID_1", "LINK_OBJ_ID_2" })
					link.setVal(side, clones.getOrDefault((Long) l.getVal(side), (Long) l.getVal(side)));
				writeObject(conn, link, instanceUser.getObject_id(), now);
			}
		});
		return clone;
	}

	private static DbDataObject copy(DbDataObject object, Long parentId) {
		DbDataObject copy = new DbDataObject();
		copy.setObject_type(object.getObject_type());
		copy.setParent_id(parentId);
		copy.setStatus(object.getStatus());
		for (Map.Entry<String, Object> e : object.getValues())
			copy.setVal(e.getKey(), e.getValue());
		return copy;
	}

	private void cloneChildren(Long parentId, Long cloneId, Map<Long, Long> clones, DateTime now) throws SQLException {
		Timestamp ts = new Timestamp(now.getMillis());
		for (DbDataObject child : select(conn, "SELECT OBJECT_ID, OBJECT_TYPE FROM " + SvConf.getDefaultSchema() + "."
				+ SvConf.getMasterRepo() + " WHERE PARENT_ID = ? AND DT_DELETE > ? ORDER BY OBJECT_ID", List.of(parentId, ts), null)
				.getItems()) {
			Long type = (Long) child.getVal("OBJECT_TYPE");
			DbDataObject original = select(conn, "SELECT * FROM " + view(type) + " WHERE OBJECT_ID = ? AND DT_DELETE > ?",
					List.of(child.getVal("OBJECT_ID"), ts), type).getItems().get(0);
			DbDataObject copy = copy(original, cloneId);
			writeObject(conn, copy, instanceUser.getObject_id(), now);
			clones.put(original.getObject_id(), copy.getObject_id());
			cloneChildren(original.getObject_id(), copy.getObject_id(), clones, now);
		}
	}
}
