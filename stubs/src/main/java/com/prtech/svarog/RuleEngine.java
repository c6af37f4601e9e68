/*
 * Stand-in for the svarog framework's RuleEngine (com.prtech.svarog), written from its callers in
 * prinolin: a rule (type 67) runs its actions (type 68, the rule's children, in SORT_ORDER). Each
 * action's CODE is a JavaScript body run by Nashorn with "object" (the target), "params" and each
 * parameter by its name bound; the text it evaluates to is added to the results as "result", with
 * the action's id as "action_id".
 */
package com.prtech.svarog;

import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;

public class RuleEngine extends SvCore {

	public RuleEngine(SvCore parent) {
		super(parent);
	}

	/**
	 * Runs the rule's actions in order and answers true once all of them ran; an action that fails
	 * to run throws SvException.
	 */
	public Boolean execute(Long ruleObjectId, DbDataArray results, DbDataObject object, Map<Object, Object> params)
			throws SvException {
		SvReader reader = new SvReader(this);
		if (reader.getObjectById(ruleObjectId, 67L, null) == null)
			throw new SvException("system.error.rule_not_found", instanceUser);
		ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
		for (DbDataObject action : reader.getObjectsByParentId(ruleObjectId, 68L, null, 0, 0).getSortedItems("SORT_ORDER")) {
			Bindings bindings = engine.createBindings();
			for (Map.Entry<Object, Object> p : params.entrySet())
				bindings.put(String.valueOf(p.getKey()), p.getValue());
			bindings.put("params", params);
			bindings.put("object", object);
			DbDataObject result = new DbDataObject();
			try {
				Object value = engine.eval(String.valueOf(action.getVal("CODE")), bindings);
				result.setVal("result", value == null ? null : value.toString());
			} catch (Exception e) {
				throw new SvException("system.error.rule_action_failed", instanceUser, e);
			}
			result.setVal("action_id", action.getObject_id());
			results.addDataItem(result);
		}
		return true;
	}
}
