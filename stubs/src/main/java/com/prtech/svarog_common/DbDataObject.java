/*
 * Stand-in for the svarog framework's DbDataObject (com.prtech.svarog_common), written from its
 * callers in prinolin: one version of a stored object. The header (ids, type, status, user, dates)
 * is kept apart from the values; value keys are case-insensitive and kept upper-cased.
 */
package com.prtech.svarog_common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public class DbDataObject {
	private Long object_id = 0L;
	private Long pkid = 0L;
	private Long parent_id = 0L;
	private Long object_type = 0L;
	private Long user_id = 0L;
	private String status = "VALID";
	private DateTime dt_insert;
	private DateTime dt_delete;
	private final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

	public Long getObject_id() {
		return object_id;
	}

	public void setObject_id(Long object_id) {
		this.object_id = object_id;
	}

	public Long getPkid() {
		return pkid;
	}

	public void setPkid(Long pkid) {
		this.pkid = pkid;
	}

	public Long getParent_id() {
		return parent_id;
	}

	public void setParent_id(Long parent_id) {
		this.parent_id = parent_id;
	}

	public Long getObject_type() {
		return object_type;
	}

	public void setObject_type(Long object_type) {
		this.object_type = object_type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Long getUser_id() {
		return user_id;
	}

	public void setUser_id(Long user_id) {
		this.user_id = user_id;
	}

	public DateTime getDt_insert() {
		return dt_insert;
	}

	public void setDt_insert(DateTime dt_insert) {
		this.dt_insert = dt_insert;
	}

	public DateTime getDt_delete() {
		return dt_delete;
	}

	public void setDt_delete(DateTime dt_delete) {
		this.dt_delete = dt_delete;
	}

	public Object getVal(String key) {
		return key == null ? null : values.get(key.toUpperCase());
	}

	/**
	 * Integers are kept as Long, the type that stored numbers read back as.
	 */
	public void setVal(String key, Object value) {
		if (value instanceof Integer || value instanceof Short || value instanceof Byte)
			value = ((Number) value).longValue();
		values.put(key.toUpperCase(), value);
	}

	/**
	 * A live view: clearing it empties the object's values.
	 */
	public Set<Map.Entry<String, Object>> getValues() {
		return values.entrySet();
	}
}
