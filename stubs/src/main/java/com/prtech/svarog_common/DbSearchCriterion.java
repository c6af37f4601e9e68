/*
 * Stand-in for the svarog framework's DbSearchCriterion (com.prtech.svarog_common), written from
 * its callers in prinolin: one comparison of a column with a value, or a piece of free SQL with
 * its parameters.
 */
package com.prtech.svarog_common;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class DbSearchCriterion extends DbSearch {
	public enum DbCompareOperand {
		EQUAL, LESS, GREATER, ISNULL
	}

	private final String field;
	private final DbCompareOperand operand;
	private final Object value;
	private final List<String> freeParams;

	public DbSearchCriterion(String field, DbCompareOperand operand, Object value) {
		this.field = field;
		this.operand = operand;
		this.value = value;
		this.freeParams = null;
	}

	public DbSearchCriterion(String field, DbCompareOperand operand) {
		this(field, operand, null);
	}

	/**
	 * Free SQL whose ? placeholders take the parameters in order.
	 */
	public DbSearchCriterion(String freeSql, String... params) {
		this.field = freeSql;
		this.operand = null;
		this.value = null;
		this.freeParams = Arrays.asList(params);
	}

	@Override
	public String toSql(String alias, Map<String, String> fieldTypes, List<Object> params) {
		if (operand == null) {
			params.addAll(freeParams);
			return "(" + field + ")";
		}
		String name = field.toUpperCase();
		String column = (alias == null || alias.isEmpty() ? "" : alias + ".") + "\"" + name + "\"";
		if (operand == DbCompareOperand.ISNULL)
			return column + " IS NULL";
		params.add(bindValue(value, fieldTypes == null ? null : fieldTypes.get(name)));
		return column + (operand == DbCompareOperand.EQUAL ? " = ?" : operand == DbCompareOperand.LESS ? " < ?" : " > ?");
	}

	/**
	 * A value as JDBC binds it into a column of the given FIELD_TYPE: dates as timestamps, numbers
	 * written as text as numbers.
	 */
	public static Object bindValue(Object v, String fieldType) {
		if (v instanceof DateTime)
			return new Timestamp(((DateTime) v).getMillis());
		if (v == null || fieldType == null)
			return v;
		switch (fieldType) {
		case "NUMERIC":
			if (v instanceof String && ((String) v).trim().matches("-?\\d+"))
				return Long.valueOf(((String) v).trim());
			if (v instanceof Number && !(v instanceof Long))
				return Math.round(((Number) v).doubleValue());
			return v;
		case "BOOLEAN":
			if (v instanceof String)
				return "true".equalsIgnoreCase((String) v) || "1".equals(v);
			if (v instanceof Number)
				return ((Number) v).longValue() != 0;
			return v;
		case "TIMESTAMP":
		case "DATE":
		case "TIME":
			if (v instanceof String && !((String) v).isEmpty())
				return new Timestamp(new DateTime(v).getMillis());
			return v;
		default:
			return v instanceof Number || v instanceof Boolean ? v.toString() : v;
		}
	}
}
