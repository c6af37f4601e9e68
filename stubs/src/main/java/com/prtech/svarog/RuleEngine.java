/*
 * Stand-in for the svarog framework's RuleEngine (com.prtech.svarog), written from its callers in
 * prinolin.
 */
package com.prtech.svarog;

import java.util.Map;

import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;

public class RuleEngine extends SvCore {

	public RuleEngine(SvCore parent) {
		super(parent);
	}

	public Boolean execute(Long ruleObjectId, DbDataArray results, DbDataObject object, Map<Object, Object> params)
			throws SvException {
		return true;
	}
}
