/*
 * Stand-in for the svarog framework's DbSearch (com.prtech.svarog_common), written from its
 * callers in prinolin: the base of the search criteria and expressions, each of which becomes a
 * piece of SQL with bound parameters.
 */
package com.prtech.svarog_common;

import java.util.List;
import java.util.Map;

public abstract class DbSearch {
	public enum DbLogicOperand {
		AND, OR
	}

	DbLogicOperand nextCritOperand = DbLogicOperand.AND;

	/**
	 * How this search joins the one that follows it in an expression.
	 */
	public void setNextCritOperand(String operand) {
		nextCritOperand = DbLogicOperand.valueOf(operand.toUpperCase());
	}

	/**
	 * The SQL condition over the columns of the table aliased alias, adding its parameters in order.
	 * fieldTypes maps upper-cased column names to their FIELD_TYPE, used to bind values as the
	 * column's type.
	 */
	public abstract String toSql(String alias, Map<String, String> fieldTypes, List<Object> params);
}
