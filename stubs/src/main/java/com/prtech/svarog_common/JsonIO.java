/*
 * Stand-in for the svarog framework's JsonIO (com.prtech.svarog_common), written from its callers
 * in prinolin: turns a DbDataArray into the JSON that jqGrid loads with datatype "json" (page,
 * total, records and one row per item with its header and values).
 */
package com.prtech.svarog_common;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.prtech.svarog.CodeList;
import com.prtech.svarog.SvCore;

public class JsonIO {

	/**
	 * The rows carry the header columns under the repository field names and every value under its
	 * key, each prefixed with the given prefix; a value of a field in the field lists is named as
	 * that field (its FIELD_NAME, else its LABEL_CODE, and that name with _1ST and _2ND), any other
	 * that is the label code of a registered field as that label code. Dates use
	 * exParams' dt_dateformat and dt_timeformat when given, else ISO-8601.
	 */
	public JsonObject getTabularJson(String prefix, DbDataArray data, DbDataArray repoFields, DbDataArray objFields,
			JsonObject exParams, CodeList codeList) {
		DateTimeFormatter fmt = null;
		if (exParams != null && exParams.has("dt_dateformat"))
			fmt = DateTimeFormat.forPattern(exParams.get("dt_dateformat").getAsString()
					+ (exParams.has("dt_timeformat") ? " " + exParams.get("dt_timeformat").getAsString() : ""));
		String p = prefix == null ? "" : prefix;
		Map<String, String> names = new HashMap<String, String>();
		for (DbDataArray fields : new DbDataArray[] { repoFields, objFields })
			if (fields != null)
				for (DbDataObject f : fields.getItems()) {
					Object name = f.getVal("FIELD_NAME");
					if (name == null || name.toString().isEmpty())
						name = f.getVal("LABEL_CODE");
					if (name != null)
						for (String suffix : new String[] { "", "_1ST", "_2ND" })
							names.put((name + suffix).toUpperCase(), name + suffix);
				}
		JsonArray rows = new JsonArray();
		for (DbDataObject o : data.getItems()) {
			if (o == null)
				continue;
			JsonObject row = new JsonObject();
			row.addProperty("id", o.getObject_id());
			row.addProperty(p + "PKID", o.getPkid());
			row.addProperty(p + "OBJECT_ID", o.getObject_id());
			row.addProperty(p + "PARENT_ID", o.getParent_id());
			row.addProperty(p + "OBJECT_TYPE", o.getObject_type());
			row.addProperty(p + "STATUS", o.getStatus());
			row.addProperty(p + "USER_ID", o.getUser_id());
			row.add(p + "DT_INSERT", toJsonValue(o.getDt_insert(), fmt));
			row.add(p + "DT_DELETE", toJsonValue(o.getDt_delete(), fmt));
			for (Map.Entry<String, Object> e : o.getValues()) {
				String name = names.containsKey(e.getKey()) ? names.get(e.getKey()) : SvCore.getFieldLabelCode(e.getKey());
				row.add(p + (name != null ? name : e.getKey()), toJsonValue(e.getValue(), fmt));
			}
			rows.add(row);
		}
		JsonObject ret = new JsonObject();
		ret.addProperty("page", 1);
		ret.addProperty("total", 1);
		ret.addProperty("records", rows.size());
		ret.add("rows", rows);
		return ret;
	}

	static JsonElement toJsonValue(Object v, DateTimeFormatter fmt) {
		if (v == null)
			return JsonNull.INSTANCE;
		if (v instanceof JsonElement)
			return (JsonElement) v;
		if (v instanceof Number)
			return new JsonPrimitive((Number) v);
		if (v instanceof Boolean)
			return new JsonPrimitive((Boolean) v);
		if (v instanceof DateTime)
			return new JsonPrimitive(fmt == null ? v.toString() : ((DateTime) v).toString(fmt));
		return new JsonPrimitive(v.toString());
	}
}
