/*
 * Stand-in for the svarog framework's DbDataArray (com.prtech.svarog_common), written from its
 * callers in prinolin: a list of objects with an index keyed by parent id and a column value,
 * sorting, and a JSON round trip.
 */
package com.prtech.svarog_common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class DbDataArray {
	private ArrayList<DbDataObject> items = new ArrayList<DbDataObject>();
	private final HashMap<String, DbDataObject> index = new HashMap<String, DbDataObject>();

	public ArrayList<DbDataObject> getItems() {
		return items;
	}

	/**
	 * Null items are kept: callers count positions with them.
	 */
	public void addDataItem(DbDataObject item) {
		items.add(item);
	}

	/**
	 * A copy ordered ascending by the column; missing values come first.
	 */
	public ArrayList<DbDataObject> getSortedItems(String column) {
		ArrayList<DbDataObject> sorted = new ArrayList<DbDataObject>(items);
		Collections.sort(sorted, Comparator.comparing((DbDataObject o) -> o == null ? null : valueOf(o, column),
				Comparator.nullsFirst(DbDataArray::compareValues)));
		return sorted;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object a, Object b) {
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		if (a instanceof Comparable && a.getClass().equals(b.getClass()))
			return ((Comparable) a).compareTo(b);
		return a.toString().compareTo(b.toString());
	}

	private static Object valueOf(DbDataObject o, String column) {
		switch (column.toUpperCase()) {
		case "OBJECT_ID":
			return o.getObject_id();
		case "PARENT_ID":
			return o.getParent_id();
		case "PKID":
			return o.getPkid();
		case "STATUS":
			return o.getStatus();
		default:
			return o.getVal(column);
		}
	}

	/**
	 * Indexes the items by their parent id followed by the column's value, e.g. "1OBJECT_ID" for the
	 * repository field OBJECT_ID. The first item with a key wins.
	 */
	public void rebuildIndex(String column) {
		index.clear();
		for (DbDataObject o : items)
			if (o != null)
				index.putIfAbsent(String.valueOf(o.getParent_id()) + valueOf(o, column), o);
	}

	public DbDataObject getItemByIdx(String key) {
		return index.get(key);
	}

	public DbDataObject getItemByIdx(String key, Long parentId) {
		return index.get(String.valueOf(parentId) + key);
	}

	public JsonIO getMembersJson() {
		return new JsonIO();
	}

	public JsonObject toJson() {
		JsonArray arr = new JsonArray();
		for (DbDataObject o : items) {
			if (o == null) {
				arr.add(JsonNull.INSTANCE);
				continue;
			}
			JsonObject jo = new JsonObject();
			jo.addProperty("object_id", o.getObject_id());
			jo.addProperty("pkid", o.getPkid());
			jo.addProperty("parent_id", o.getParent_id());
			jo.addProperty("object_type", o.getObject_type());
			jo.addProperty("status", o.getStatus());
			jo.addProperty("user_id", o.getUser_id());
			if (o.getDt_insert() != null)
				jo.addProperty("dt_insert", o.getDt_insert().toString());
			if (o.getDt_delete() != null)
				jo.addProperty("dt_delete", o.getDt_delete().toString());
			JsonObject vals = new JsonObject();
			for (Map.Entry<String, Object> e : o.getValues())
				vals.add(e.getKey(), JsonIO.toJsonValue(e.getValue(), null));
			jo.add("values", vals);
			arr.add(jo);
		}
		JsonObject ret = new JsonObject();
		ret.add("items", arr);
		return ret;
	}

	public void fromJson(JsonObject json) {
		items.clear();
		for (JsonElement el : json.getAsJsonArray("items")) {
			if (el.isJsonNull()) {
				items.add(null);
				continue;
			}
			JsonObject jo = el.getAsJsonObject();
			DbDataObject o = new DbDataObject();
			o.setObject_id(jo.get("object_id").getAsLong());
			o.setPkid(jo.get("pkid").getAsLong());
			o.setParent_id(jo.get("parent_id").getAsLong());
			o.setObject_type(jo.get("object_type").getAsLong());
			o.setStatus(jo.get("status").isJsonNull() ? null : jo.get("status").getAsString());
			o.setUser_id(jo.get("user_id").getAsLong());
			if (jo.has("dt_insert"))
				o.setDt_insert(new DateTime(jo.get("dt_insert").getAsString()));
			if (jo.has("dt_delete"))
				o.setDt_delete(new DateTime(jo.get("dt_delete").getAsString()));
			for (Map.Entry<String, JsonElement> e : jo.getAsJsonObject("values").entrySet())
				o.setVal(e.getKey(), fromJsonValue(e.getValue()));
			items.add(o);
		}
	}

	private static Object fromJsonValue(JsonElement el) {
		if (el.isJsonNull())
			return null;
		if (!el.isJsonPrimitive())
			return el;
		JsonPrimitive p = el.getAsJsonPrimitive();
		if (p.isBoolean())
			return p.getAsBoolean();
		if (p.isNumber()) {
			double d = p.getAsDouble();
			return d == Math.rint(d) && !p.getAsString().contains(".") ? (Object) p.getAsLong() : (Object) d;
		}
		return p.getAsString();
	}
}
