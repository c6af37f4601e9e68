/*
 * Stand-in for the svarog framework's DbQueryExpression (com.prtech.svarog_common), written from
 * its callers in prinolin: the items of a joined query, run as one SQL join. Item i reads the view
 * v<table> aliased tbl<i>; its columns come back keyed TBL<i>_<FIELD>.
 */
package com.prtech.svarog_common;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import com.prtech.svarog.SvConf;

public class DbQueryExpression {
	final ArrayList<DbQueryObject> items = new ArrayList<DbQueryObject>();
	String linkStatus;
	DbDataObject returnType;

	public void addItem(DbQueryObject item) {
		items.add(item);
	}

	/**
	 * Links followed by the joins must have this status.
	 */
	public void addLinkStatus(String status) {
		this.linkStatus = status;
	}

	/**
	 * The rows come back as objects of this type, read from the item flagged as the return type or
	 * else the first item of this type.
	 */
	public void setReturnType(DbDataObject dbt) {
		this.returnType = dbt;
	}

	/**
	 * The position of the item the rows are read from, or -1 for joined rows.
	 */
	public int getReturnIndex() {
		if (returnType == null)
			return -1;
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isReturnType)
				return i;
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).dbt != null && items.get(i).dbt.getObject_id().equals(returnType.getObject_id()))
				return i;
		return -1;
	}

	/**
	 * The object fields of item i, for reading rows of the return type.
	 */
	public DbDataArray getObjFields(int i) {
		return items.get(i).objFields;
	}

	/**
	 * The SQL of the join, adding its parameters in order. fieldTypes gives the FIELD_TYPE of each
	 * column of a type, by type id.
	 */
	public String toSql(List<Object> params, Map<Long, Map<String, String>> fieldTypes) {
		String schema = SvConf.getDefaultSchema();
		StringBuilder select = new StringBuilder();
		StringBuilder from = new StringBuilder();
		StringBuilder order = new StringBuilder();
		List<Object> fromParams = new ArrayList<Object>();
		String where = "";
		List<Object> whereParams = new ArrayList<Object>();
		for (int i = 0; i < items.size(); i++) {
			DbQueryObject it = items.get(i);
			String alias = "tbl" + i;
			if (it.sql == null) {
				for (DbDataArray fields : new DbDataArray[] { it.repoFields, it.objFields })
					if (fields != null)
						for (DbDataObject f : fields.getItems()) {
							String name = f.getVal("FIELD_NAME").toString().toUpperCase();
							select.append(select.length() > 0 ? ", " : "").append(alias).append(".\"").append(name)
									.append("\" AS \"TBL").append(i).append('_').append(name).append('"');
						}
				order.append(order.length() > 0 ? ", " : "").append(alias).append(".\"OBJECT_ID\"");
			} else if (it.fieldList != null && !it.fieldList.trim().isEmpty())
				select.append(select.length() > 0 ? ", " : "").append(it.fieldList);

			String source = it.sql != null ? it.sql
					: schema + ".v" + it.dbt.getVal("TABLE_NAME").toString().toLowerCase() + " " + alias;
			List<Object> ownParams = new ArrayList<Object>();
			String own = it.sql != null ? "" : ownConditions(it, alias, fieldTypes, ownParams);
			if (i == 0) {
				from.append(source);
				if (it.sql != null)
					fromParams.addAll(it.sqlParams);
				where = own;
				whereParams = ownParams;
				continue;
			}
			DbQueryObject prev = items.get(i - 1);
			String prevAlias = "tbl" + (i - 1);
			String join = prev.joinType == DbQueryObject.DbJoinType.LEFT ? " LEFT JOIN " : " INNER JOIN ";
			String on;
			if (prev.linkKind == DbQueryObject.LinkType.DBLINK || prev.linkKind == DbQueryObject.LinkType.DBLINK_REVERSE) {
				boolean reverse = prev.linkKind == DbQueryObject.LinkType.DBLINK_REVERSE;
				String lnk = "dblnk" + (i - 1);
				from.append(join).append(schema).append(".v").append(SvConf.getMasterRepo()).append("_link ").append(lnk)
						.append(" ON ").append(lnk).append(".LINK_OBJ_ID_").append(reverse ? 2 : 1).append(" = ")
						.append(prevAlias).append(".OBJECT_ID AND ").append(lnk).append(".LINK_TYPE_ID = ? AND ")
						.append(validAt(lnk));
				fromParams.add(prev.linkType.getObject_id());
				addDate(fromParams, prev.refDate);
				if (linkStatus != null) {
					from.append(" AND ").append(lnk).append(".STATUS = ?");
					fromParams.add(linkStatus);
				}
				on = " ON " + alias + ".OBJECT_ID = " + lnk + ".LINK_OBJ_ID_" + (reverse ? 1 : 2);
			} else if (prev.linkKind == DbQueryObject.LinkType.CUSTOM_FREETEXT) {
				on = " " + prev.freeTextJoin;
			} else if (prev.linkKind == DbQueryObject.LinkType.CUSTOM && !prev.customLeft.isEmpty()) {
				StringBuilder sb = new StringBuilder(" ON ");
				for (int k = 0; k < prev.customLeft.size(); k++)
					sb.append(k > 0 ? " AND " : "").append(prevAlias).append(".\"").append(prev.customLeft.get(k).toUpperCase())
							.append("\" = ").append(alias).append(".\"").append(prev.customRight.get(k).toUpperCase()).append('"');
				on = sb.toString();
			} else
				on = " ON 1=1";
			from.append(join).append(source);
			if (it.sql != null)
				fromParams.addAll(it.sqlParams);
			from.append(on);
			if (!own.isEmpty()) {
				from.append(" AND ").append(own);
				fromParams.addAll(ownParams);
			}
		}
		params.addAll(fromParams);
		params.addAll(whereParams);
		return "SELECT " + select + " FROM " + from + (where.isEmpty() ? "" : " WHERE " + where)
				+ (order.length() > 0 ? " ORDER BY " + order : "");
	}

	private static String ownConditions(DbQueryObject it, String alias, Map<Long, Map<String, String>> fieldTypes,
			List<Object> params) {
		String cond = validAt(alias);
		addDate(params, it.refDate);
		if (it.search != null)
			cond += " AND " + it.search.toSql(alias, fieldTypes.get(it.dbt.getObject_id()), params);
		return cond;
	}

	private static String validAt(String alias) {
		return alias + ".DT_INSERT <= ? AND " + alias + ".DT_DELETE > ?";
	}

	private static void addDate(List<Object> params, DateTime refDate) {
		Timestamp ts = new Timestamp(refDate == null ? System.currentTimeMillis() : refDate.getMillis());
		params.add(ts);
		params.add(ts);
	}
}
