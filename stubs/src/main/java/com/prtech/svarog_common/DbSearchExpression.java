/*
 * Stand-in for the svarog framework's DbSearchExpression (com.prtech.svarog_common), written from
 * its callers in prinolin: searches joined with AND, or with the operand each one names for the
 * next.
 */
package com.prtech.svarog_common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DbSearchExpression extends DbSearch {
	private final ArrayList<DbSearch> items = new ArrayList<DbSearch>();

	public DbSearchExpression addDbSearchItem(DbSearch item) {
		items.add(item);
		return this;
	}

	@Override
	public String toSql(String alias, Map<String, String> fieldTypes, List<Object> params) {
		if (items.isEmpty())
			return "1=1";
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < items.size(); i++) {
			if (i > 0)
				sb.append(' ').append(items.get(i - 1).nextCritOperand).append(' ');
			sb.append(items.get(i).toSql(alias, fieldTypes, params));
		}
		return sb.append(')').toString();
	}
}
