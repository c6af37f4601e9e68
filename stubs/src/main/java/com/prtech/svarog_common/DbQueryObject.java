/*
 * Stand-in for the svarog framework's DbQueryObject (com.prtech.svarog_common), written from its
 * callers in prinolin: one item of a joined query. Its join type, link and custom join columns say
 * how the item added after it is joined to it; its search and reference date filter its own rows.
 * An item can also be a piece of free SQL with its parameters and select list.
 */
package com.prtech.svarog_common;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class DbQueryObject {
	public enum DbJoinType {
		INNER, LEFT
	}

	public enum LinkType {
		DBLINK, DBLINK_REVERSE, CUSTOM, CUSTOM_FREETEXT
	}

	DbDataArray repoFields;
	DbDataObject dbt;
	DbDataArray objFields;
	DbSearch search;
	DbJoinType joinType;
	DbDataObject linkType;
	LinkType linkKind;
	DateTime refDate;
	final ArrayList<String> customLeft = new ArrayList<String>();
	final ArrayList<String> customRight = new ArrayList<String>();
	String freeTextJoin;
	boolean isReturnType;
	String sql;
	ArrayList<Object> sqlParams;
	String fieldList;

	public DbQueryObject(DbDataObject repoDbt, DbDataArray repoFields, DbDataObject dbt, DbDataArray objFields,
			DbSearch search, DbJoinType joinType, DbDataObject linkType, LinkType linkKind, Object unused,
			DateTime refDate) {
		this.repoFields = repoFields;
		this.dbt = dbt;
		this.objFields = objFields;
		this.search = search;
		this.joinType = joinType;
		this.linkType = linkType;
		this.linkKind = linkKind;
		this.refDate = refDate;
	}

	public DbQueryObject(DbDataObject repoDbt, DbDataArray repoFields, DbDataObject dbt, DbDataArray objFields,
			DbSearch search, DbJoinType joinType, DbDataObject linkType, LinkType linkKind, Object unused) {
		this(repoDbt, repoFields, dbt, objFields, search, joinType, linkType, linkKind, unused, null);
	}

	/**
	 * Free SQL, aliased inside its own text; params bind to its placeholders in order and
	 * fieldList is added to the select list.
	 */
	public DbQueryObject(String sql, ArrayList<String> unused, ArrayList<Object> params, String fieldList) {
		this.sql = sql;
		this.sqlParams = params == null ? new ArrayList<Object>() : params;
		this.fieldList = fieldList;
	}

	public void setCustomJoinCol1(String column) {
		customLeft.add(column);
	}

	public void setCustomJoinCol2(String column) {
		customRight.add(column);
	}

	public void addCustomJoinLeft(String column) {
		customLeft.add(column);
	}

	public void addCustomJoinRight(String column) {
		customRight.add(column);
	}

	/**
	 * The literal ON clause that joins the next item.
	 */
	public void setCustomFreeTextJoin(String onClause) {
		this.freeTextJoin = onClause;
	}

	public void setIsReturnType(Boolean isReturnType) {
		this.isReturnType = isReturnType;
	}
}
