/*
 * Stand-in for the svarog framework's SvReader (com.prtech.svarog), written from its callers in
 * prinolin: reads objects from the H2 storage as they were at a reference date (null is now).
 * A session token that no imported session holds is refused with SvException. Type 3 is read as
 * type 51, the field descriptors.
 */
package com.prtech.svarog;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;
import com.prtech.svarog_common.DbQueryExpression;
import com.prtech.svarog_common.DbSearch;
import com.prtech.svarog_common.DbSearchCriterion;

public class SvReader extends SvCore {

	public SvReader(String sessionId) throws SvException {
		super(sessionId);
	}

	/**
	 * A reader on the connection and transaction of another instance.
	 */
	SvReader(SvCore parent) {
		super(parent);
	}

	private static Long known(Long typeId) {
		return typeId != null && typeId == 3L ? Long.valueOf(51L) : typeId;
	}

	/**
	 * Runs a search over the rows of a type valid at refDate, or over all its rows when history is
	 * asked for. limit and offset page as row numbers: rows offset+1 up to limit.
	 */
	private DbDataArray find(DbSearch search, Long typeId, DateTime refDate, boolean history, Integer limit, Integer offset)
			throws SvException {
		Long type = known(typeId);
		if (type == null || !dbts.containsKey(type) || type == 1L)
			throw new SvException("system.error.unknown_object_type", instanceUser);
		List<Object> params = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT * FROM " + view(type) + " tbl WHERE 1=1");
		if (!history) {
			Timestamp ts = new Timestamp(refDate == null ? System.currentTimeMillis() : refDate.getMillis());
			sql.append(" AND tbl.DT_INSERT <= ? AND tbl.DT_DELETE > ?");
			params.add(ts);
			params.add(ts);
		}
		if (search != null)
			sql.append(" AND ").append(search.toSql("tbl", fieldTypes.get(type), params));
		sql.append(" ORDER BY tbl.OBJECT_ID, tbl.PKID");
		return run(sql, params, type, limit, offset);
	}

	private DbDataArray run(StringBuilder sql, List<Object> params, Long type, Integer limit, Integer offset)
			throws SvException {
		int from = offset == null || offset < 0 ? 0 : offset;
		if (from > 0)
			sql.append(" OFFSET ").append(from).append(" ROWS");
		if (limit != null && limit > 0)
			sql.append(" FETCH NEXT ").append(limit > from ? limit - from : limit).append(" ROWS ONLY");
		try {
			return select(conn, sql.toString(), params, type);
		} catch (SQLException e) {
			throw new SvException("system.error.sql", null, e);
		}
	}

	public DbDataObject getObjectById(Long objectId, Long typeId, DateTime refDate) throws SvException {
		Long type = known(typeId);
		if (objectId == null || type == null || !dbts.containsKey(type) || type == 1L)
			return null;
		DbDataArray found = find(new DbSearchCriterion("OBJECT_ID",
				DbSearchCriterion.DbCompareOperand.EQUAL, objectId), type, refDate, false, 1, 0);
		return found.getItems().isEmpty() ? null : found.getItems().get(0);
	}

	public DbDataArray getObjectsByParentId(Long parentId, Long typeId, DateTime refDate, Integer limit, Integer offset)
			throws SvException {
		return find(new DbSearchCriterion("PARENT_ID",
				DbSearchCriterion.DbCompareOperand.EQUAL, parentId), typeId, refDate, false, limit,
				offset);
	}

	public DbDataArray getObjects(DbSearch search, Long typeId, DateTime refDate, Integer limit, Integer offset)
			throws SvException {
		return find(search, typeId, refDate, false, limit, offset);
	}

	/**
	 * Every version of the objects found, oldest first.
	 */
	public DbDataArray getObjectsHistory(DbSearch search, Long typeId, Integer limit, Integer offset) throws SvException {
		return find(search, typeId, null, true, limit, offset);
	}

	/**
	 * The objects of linkedTypeId linked to the object: as side 2 of its links, or as side 1 when
	 * reverse is set. Objects and links are read as valid at refDate; linkStatus, when given, is
	 * the status the links must have.
	 */
	public DbDataArray getObjectsByLinkedId(Long objectId, Long objectTypeId, DbDataObject linkType, Long linkedTypeId,
			boolean reverse, DateTime refDate, Integer limit, Integer offset, String linkStatus) throws SvException {
		Long type = known(linkedTypeId);
		if (linkType == null || type == null || !dbts.containsKey(type))
			return new DbDataArray();
		Timestamp ts = new Timestamp(refDate == null ? System.currentTimeMillis() : refDate.getMillis());
		List<Object> params = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT tbl.* FROM " + view(type) + " tbl JOIN " + view(5L) + " lnk ON lnk.LINK_OBJ_ID_"
				+ (reverse ? 1 : 2) + " = tbl.OBJECT_ID AND lnk.LINK_OBJ_ID_" + (reverse ? 2 : 1)
				+ " = ? AND lnk.LINK_TYPE_ID = ? AND lnk.DT_INSERT <= ? AND lnk.DT_DELETE > ?");
		params.add(objectId);
		params.add(linkType.getObject_id());
		params.add(ts);
		params.add(ts);
		if (linkStatus != null) {
			sql.append(" AND lnk.STATUS = ?");
			params.add(linkStatus);
		}
		sql.append(" WHERE tbl.DT_INSERT <= ? AND tbl.DT_DELETE > ? ORDER BY tbl.OBJECT_ID");
		params.add(ts);
		params.add(ts);
		return run(sql, params, type, limit, offset);
	}

	public DbDataArray getObjectsByLinkedId(Long objectId, Long objectTypeId, DbDataObject linkType, Long linkedTypeId,
			boolean reverse, DateTime refDate, Integer limit, Integer offset) throws SvException {
		return getObjectsByLinkedId(objectId, objectTypeId, linkType, linkedTypeId, reverse, refDate, limit, offset,
				(String) null);
	}

	/**
	 * By link name: the link type is the one of that name between the two types, in link order.
	 */
	public DbDataArray getObjectsByLinkedId(Long objectId, Long objectTypeId, String linkName, Long linkedTypeId,
			boolean reverse, DateTime refDate, Integer limit, Integer offset, String linkStatus) throws SvException {
		DbDataObject linkType = reverse ? getLinkType(linkName, known(linkedTypeId), known(objectTypeId))
				: getLinkType(linkName, known(objectTypeId), known(linkedTypeId));
		return getObjectsByLinkedId(objectId, objectTypeId, linkType, linkedTypeId, reverse, refDate, limit, offset,
				linkStatus);
	}

	public DbDataArray getObjectsByLinkedId(Long objectId, Long objectTypeId, String linkName, Long linkedTypeId,
			boolean reverse, DateTime refDate, Integer limit, Integer offset) throws SvException {
		return getObjectsByLinkedId(objectId, objectTypeId, linkName, linkedTypeId, reverse, refDate, limit, offset,
				(String) null);
	}

	/**
	 * Runs the joined query. Without a return type each row keeps every column, keyed TBL<i>_<FIELD>
	 * or by the aliases of the free SQL fields, and has object type 0.
	 */
	public DbDataArray getObjects(DbQueryExpression query, Integer limit, Integer offset) throws SvException {
		List<Object> params = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder(query.toSql(params, fieldTypes));
		for (int i = 0; i < params.size(); i++)
			if (params.get(i) instanceof DateTime)
				params.set(i, new Timestamp(((DateTime) params.get(i)).getMillis()));
		DbDataArray rows = run(sql, params, null, limit, offset);
		int ret = query.getReturnIndex();
		if (ret < 0)
			return rows;
		String prefix = "TBL" + ret + "_";
		DbDataArray objects = new DbDataArray();
		for (DbDataObject row : rows.getItems()) {
			if (row.getVal(prefix + "OBJECT_ID") == null)
				continue;
			DbDataObject o = new DbDataObject();
			for (String h : HEADER)
				setHeader(o, h, row.getVal(prefix + h));
			for (DbDataObject f : query.getObjFields(ret).getItems()) {
				String name = f.getVal("FIELD_NAME").toString().toUpperCase();
				o.setVal(name, row.getVal(prefix + name));
			}
			objects.addDataItem(o);
		}
		return objects;
	}

	/**
	 * The forms (type 65) of the parent whose FORM_TYPE_ID is one of the given types, with their
	 * field values and their form type's LABEL_CODE; the search applies to the form's own columns.
	 * The flag is not used here.
	 */
	public DbDataArray getFormsByParentId(Long parentId, ArrayList<Long> formTypeIds, DbSearch search, DateTime refDate,
			boolean flag) throws SvException {
		if (formTypeIds == null || formTypeIds.isEmpty())
			return new DbDataArray();
		Timestamp ts = new Timestamp(refDate == null ? System.currentTimeMillis() : refDate.getMillis());
		List<Object> params = new ArrayList<Object>(List.of(ts, ts, ts, ts, parentId));
		StringBuilder sql = new StringBuilder("SELECT tbl.*, ft.LABEL_CODE FROM " + view(65L) + " tbl LEFT JOIN " + view(63L)
				+ " ft ON ft.OBJECT_ID = tbl.FORM_TYPE_ID AND ft.DT_INSERT <= ? AND ft.DT_DELETE > ?"
				+ " WHERE tbl.DT_INSERT <= ? AND tbl.DT_DELETE > ? AND tbl.PARENT_ID = ? AND tbl.FORM_TYPE_ID IN (");
		for (int i = 0; i < formTypeIds.size(); i++) {
			sql.append(i > 0 ? ", ?" : "?");
			params.add(formTypeIds.get(i));
		}
		sql.append(')');
		if (search != null)
			sql.append(" AND ").append(search.toSql("tbl", fieldTypes.get(65L), params));
		sql.append(" ORDER BY tbl.OBJECT_ID");
		try {
			return readForms(conn, run(sql, params, 65L, null, null), ts);
		} catch (SQLException e) {
			throw new SvException("system.error.sql", null, e);
		}
	}

	public DbDataArray getFormsByParentId(Long parentId, Long formTypeId, DbSearch search, DateTime refDate)
			throws SvException {
		return getFormsByParentId(parentId, new ArrayList<Long>(List.of(formTypeId)), search, refDate, false);
	}
}
