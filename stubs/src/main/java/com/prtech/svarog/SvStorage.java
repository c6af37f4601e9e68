/*
 * Part of the persistence stand-in for the svarog framework (com.prtech.svarog), written from the
 * callers in prinolin: opens the H2 storage named by svarog.properties and, when it is empty,
 * creates the repository, one table and one v<table> view per type, the link table and the type
 * descriptors from the type definitions (svarog_framework.json for the framework's own types,
 * prinolin-schema.json for the project's), then imports their objects and the JSON data file named
 * by the setting data.import. Then it loads the type registry that the SvCore statics answer from.
 *
 * A definition file holds "types" (id, name, fields as "NAME:TYPE" or objects with name, type
 * and label; every field may be null and has no code list and no GUI metadata), "link_types"
 * ([name, type 1, type 2]), "objects" (id, type, parent, status, dt_insert, values), "links"
 * (type, from, to, status, note), "sessions" (token: user id) and "labels" (locale: {code: text}).
 * Explicit object ids stay below 100000.
 */
package com.prtech.svarog;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;

/**
 * initialize first looks for the repository table, and only when it is missing builds everything
 * on one connection in a single transaction that commits at the end; it then reloads the SvCore
 * statics. During creation the registry is reloaded twice, after the type descriptors are written
 * and again after the link types, so that later writes can resolve type and link-type names.
 * Objects are imported in two passes, with forms (type 65) placed after the links.
 */
final class SvStorage {
	static final Logger log4j = LogManager.getLogger(SvStorage.class.getName());
	static final DateTime FAR_FUTURE = new DateTime(9999, 12, 31, 0, 0);
	private static final DateTime IMPORT_DATE = new DateTime(2000, 1, 1, 0, 0);

	private SvStorage() {
	}

	static Connection connect() throws SQLException {
		try {
			Class.forName(SvConf.getParam("driver.name"));
		} catch (ClassNotFoundException e) {
			throw new SQLException(e);
		}
		String password = SvConf.getParam("user.password");
		return DriverManager.getConnection(SvConf.getParam("conn.string"), SvConf.getParam("user.name"),
				password == null ? "" : password);
	}

	static void initialize() throws Exception {
		String schema = SvConf.getDefaultSchema();
		try (Connection c = connect()) {
			c.setAutoCommit(false);
			boolean empty;
			try (ResultSet rs = c.getMetaData().getTables(null, schema.toUpperCase(),
					SvConf.getMasterRepo().toUpperCase(), null)) {
				empty = !rs.next();
			}
			if (empty) {
				List<JsonObject> files = new ArrayList<JsonObject>();
				files.add(readResource("svarog_framework.json"));
				files.add(readResource("prinolin-schema.json"));
				String dataFile = SvConf.getParam("data.import");
				if (dataFile != null && !dataFile.trim().isEmpty())
					try (Reader r = Files.newBufferedReader(Paths.get(dataFile.trim()), StandardCharsets.UTF_8)) {
						files.add(JsonParser.parseReader(r).getAsJsonObject());
					}
				create(c, files);
				c.commit();
				log4j.info("Created the svarog storage" + (files.size() > 2 ? " and imported " + dataFile : ""));
			}
			loadRegistry(c);
		}
	}

	private static JsonObject readResource(String name) throws Exception {
		try (InputStream in = SvStorage.class.getClassLoader().getResourceAsStream(name)) {
			return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	private static void create(Connection c, List<JsonObject> files) throws Exception {
		String schema = SvConf.getDefaultSchema();
		String repo = SvConf.getMasterRepo();
		try (Statement st = c.createStatement()) {
			st.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
			st.execute("CREATE SEQUENCE " + schema + ".svarog_pkid_seq START WITH 1");
			st.execute("CREATE SEQUENCE " + schema + ".svarog_oid_seq START WITH 100000");
			st.execute("CREATE TABLE " + schema + "." + repo + " (PKID BIGINT PRIMARY KEY, META_PKID BIGINT, "
					+ "OBJECT_ID BIGINT, DT_INSERT TIMESTAMP, DT_DELETE TIMESTAMP, PARENT_ID BIGINT, "
					+ "OBJECT_TYPE BIGINT, STATUS VARCHAR, USER_ID BIGINT)");
			st.execute("CREATE INDEX " + schema + ".svarog_oid_idx ON " + schema + "." + repo + " (OBJECT_ID)");
			st.execute("CREATE TABLE " + schema + ".svarog_labels (LOCALE_ID VARCHAR, LABEL_CODE VARCHAR, "
					+ "LABEL_TEXT VARCHAR, PRIMARY KEY (LOCALE_ID, LABEL_CODE))");
			st.execute("CREATE TABLE " + schema + ".svarog_sessions (SESSION_ID VARCHAR PRIMARY KEY, USER_ID BIGINT)");
			st.execute("CREATE TABLE " + schema + ".svarog_file_data (FILE_ID BIGINT PRIMARY KEY, DATA BLOB)");
		}
		// The descriptors are written with a registry made from the definitions; once they are
		// stored, the registry is read back from them.
		Map<Long, DbDataObject> dbts = new LinkedHashMap<Long, DbDataObject>();
		Map<Long, DbDataArray> fields = new HashMap<Long, DbDataArray>();
		for (JsonObject file : files)
			if (file.has("types"))
				for (JsonElement t : file.getAsJsonArray("types"))
					defineType(c, t.getAsJsonObject(), dbts, fields);
		SvCore.dbts = dbts;
		SvCore.fieldsByType = fields;
		SvCore.fieldTypes = fieldTypes(fields);
		for (DbDataObject dbt : dbts.values()) {
			SvCore.writeObject(c, dbt, 0L, IMPORT_DATE);
			for (DbDataObject f : fields.get(dbt.getObject_id()).getItems())
				SvCore.writeObject(c, f, 0L, IMPORT_DATE);
		}
		loadRegistry(c);
		for (JsonObject file : files)
			if (file.has("link_types"))
				for (JsonElement l : file.getAsJsonArray("link_types")) {
					JsonArray a = l.getAsJsonArray();
					DbDataObject lt = new DbDataObject();
					lt.setObject_type(4L);
					lt.setVal("LINK_TYPE", a.get(0).getAsString());
					lt.setVal("LINK_OBJ_TYPE_1", SvCore.typeId(a.get(1).getAsString()));
					lt.setVal("LINK_OBJ_TYPE_2", SvCore.typeId(a.get(2).getAsString()));
					SvCore.writeObject(c, lt, 0L, IMPORT_DATE);
				}
		loadRegistry(c);
		for (JsonObject file : files)
			importData(c, file);
	}

	private static void defineType(Connection c, JsonObject t, Map<Long, DbDataObject> dbts, Map<Long, DbDataArray> fields)
			throws SQLException {
		Long id = t.get("id").getAsLong();
		String name = t.get("name").getAsString();
		String table = name.toLowerCase();
		DbDataObject dbt = new DbDataObject();
		dbt.setObject_id(id);
		dbt.setObject_type(50L);
		dbt.setVal("TABLE_NAME", table);
		dbt.setVal("LABEL_CODE", t.has("label") ? t.get("label").getAsString() : table);
		dbts.put(id, dbt);
		DbDataArray list = new DbDataArray();
		StringBuilder ddl = new StringBuilder("CREATE TABLE " + SvConf.getDefaultSchema() + "." + table + " (PKID BIGINT PRIMARY KEY");
		StringBuilder viewCols = new StringBuilder();
		long sort = 0;
		for (JsonElement fe : t.getAsJsonArray("fields")) {
			JsonObject f = fe.isJsonObject() ? fe.getAsJsonObject() : new JsonObject();
			if (!fe.isJsonObject()) {
				String[] parts = fe.getAsString().split(":");
				f.addProperty("name", parts[0]);
				f.addProperty("type", parts.length > 1 ? parts[1] : "NVARCHAR");
			}
			String fname = f.get("name").getAsString().toUpperCase();
			String ftype = f.has("type") ? f.get("type").getAsString() : "NVARCHAR";
			DbDataObject fd = new DbDataObject();
			fd.setObject_type(51L);
			fd.setParent_id(id);
			fd.setVal("FIELD_NAME", fname);
			fd.setVal("FIELD_TYPE", ftype);
			fd.setVal("LABEL_CODE", f.has("label") ? f.get("label").getAsString() : table + "." + fname.toLowerCase());
			fd.setVal("IS_NULL", true);
			fd.setVal("SORT_ORDER", sort += 10);
			list.addDataItem(fd);
			ddl.append(", \"").append(fname).append("\" ").append(sqlType(ftype));
			viewCols.append(", t.\"").append(fname).append('"');
		}
		fields.put(id, list);
		if (t.has("repo"))
			return;
		String schema = SvConf.getDefaultSchema();
		try (Statement st = c.createStatement()) {
			st.execute(ddl.append(')').toString());
			st.execute("CREATE VIEW " + schema + ".v" + table + " AS SELECT r.PKID, r.META_PKID, r.OBJECT_ID, r.DT_INSERT, "
					+ "r.DT_DELETE, r.PARENT_ID, r.OBJECT_TYPE, r.STATUS, r.USER_ID" + viewCols + " FROM " + schema + "."
					+ SvConf.getMasterRepo() + " r JOIN " + schema + "." + table + " t ON r.META_PKID = t.PKID");
		}
	}

	private static String sqlType(String fieldType) {
		switch (fieldType) {
		case "NUMERIC":
			return "BIGINT";
		case "BOOLEAN":
			return "BOOLEAN";
		case "TIMESTAMP":
		case "DATE":
		case "TIME":
			return "TIMESTAMP";
		default:
			return "VARCHAR";
		}
	}

	private static Map<Long, Map<String, String>> fieldTypes(Map<Long, DbDataArray> fields) {
		Map<Long, Map<String, String>> ret = new HashMap<Long, Map<String, String>>();
		for (Map.Entry<Long, DbDataArray> e : fields.entrySet()) {
			Map<String, String> types = new LinkedHashMap<String, String>();
			for (DbDataObject f : e.getValue().getItems())
				types.put(f.getVal("FIELD_NAME").toString(), f.getVal("FIELD_TYPE").toString());
			ret.put(e.getKey(), types);
		}
		return ret;
	}

	private static void importData(Connection c, JsonObject file) throws Exception {
		String schema = SvConf.getDefaultSchema();
		// Forms come after the links, which give their form types' fields.
		if (file.has("objects"))
			importObjects(c, file, false);
		if (file.has("links"))
			for (JsonElement le : file.getAsJsonArray("links")) {
				JsonObject jl = le.getAsJsonObject();
				Long from = jl.get("from").getAsLong(), to = jl.get("to").getAsLong();
				DbDataObject lt = SvCore.linkType(jl.get("type").getAsString(), typeOf(c, from), typeOf(c, to));
				if (lt == null)
					throw new SQLException("Unknown link type " + jl.get("type") + " from " + from + " to " + to);
				DbDataObject l = SvLink.link(from, to, lt.getObject_id(), jl.has("note") ? jl.get("note").getAsString() : null);
				if (jl.has("status"))
					l.setStatus(jl.get("status").getAsString());
				SvCore.writeObject(c, l, 0L, IMPORT_DATE);
			}
		if (file.has("objects"))
			importObjects(c, file, true);
		if (file.has("sessions"))
			for (Map.Entry<String, JsonElement> s : file.getAsJsonObject("sessions").entrySet())
				SvCore.update(c, "INSERT INTO " + schema + ".svarog_sessions (SESSION_ID, USER_ID) VALUES (?, ?)",
						List.of(s.getKey(), s.getValue().getAsLong()));
		if (file.has("labels"))
			for (Map.Entry<String, JsonElement> l : file.getAsJsonObject("labels").entrySet())
				for (Map.Entry<String, JsonElement> t : l.getValue().getAsJsonObject().entrySet())
					SvCore.update(c, "MERGE INTO " + schema + ".svarog_labels (LOCALE_ID, LABEL_CODE, LABEL_TEXT) VALUES (?, ?, ?)",
							List.of(l.getKey(), t.getKey(), t.getValue().getAsString()));
	}

	private static void importObjects(Connection c, JsonObject file, boolean forms) throws SQLException {
		for (JsonElement oe : file.getAsJsonArray("objects")) {
			JsonObject jo = oe.getAsJsonObject();
			DbDataObject o = new DbDataObject();
			if (jo.has("id"))
				o.setObject_id(jo.get("id").getAsLong());
			JsonPrimitive type = jo.getAsJsonPrimitive("type");
			o.setObject_type(type.isNumber() ? type.getAsLong() : SvCore.typeId(type.getAsString()));
			if (o.getObject_type() == null)
				throw new SQLException("Unknown type " + type);
			if (forms != (o.getObject_type() == 65L))
				continue;
			if (jo.has("parent"))
				o.setParent_id(jo.get("parent").getAsLong());
			if (jo.has("status"))
				o.setStatus(jo.get("status").getAsString());
			if (jo.has("values"))
				for (Map.Entry<String, JsonElement> v : jo.getAsJsonObject("values").entrySet())
					o.setVal(v.getKey(), plain(v.getValue()));
			SvCore.writeObject(c, o, jo.has("user") ? jo.get("user").getAsLong() : 0L,
					jo.has("dt_insert") ? new DateTime(jo.get("dt_insert").getAsString()) : IMPORT_DATE);
		}
	}

	private static Object plain(JsonElement v) {
		if (v.isJsonNull())
			return null;
		if (!v.isJsonPrimitive())
			return v.toString();
		JsonPrimitive p = v.getAsJsonPrimitive();
		if (p.isBoolean())
			return p.getAsBoolean();
		if (p.isNumber())
			return p.getAsString().contains(".") ? (Object) p.getAsDouble() : (Object) p.getAsLong();
		return p.getAsString();
	}

	private static Long typeOf(Connection c, Long objectId) throws SQLException {
		DbDataArray rows = SvCore.select(c, "SELECT OBJECT_TYPE FROM " + SvConf.getDefaultSchema() + "." + SvConf.getMasterRepo()
				+ " WHERE OBJECT_ID = ? AND DT_DELETE > CURRENT_TIMESTAMP", List.of(objectId), null);
		return rows.getItems().isEmpty() ? null : (Long) rows.getItems().get(0).getVal("OBJECT_TYPE");
	}

	/**
	 * Reads the type and field descriptors, the link types and the labels from the storage.
	 */
	static void loadRegistry(Connection c) throws SQLException {
		String schema = SvConf.getDefaultSchema();
		String now = " WHERE DT_DELETE > CURRENT_TIMESTAMP ORDER BY OBJECT_ID";
		Map<Long, DbDataObject> dbts = new LinkedHashMap<Long, DbDataObject>();
		Map<String, Long> typeIds = new HashMap<String, Long>();
		for (DbDataObject dbt : SvCore.select(c, "SELECT * FROM " + schema + ".vsvarog_tables" + now, List.of(), 50L).getItems()) {
			dbts.put(dbt.getObject_id(), dbt);
			typeIds.put(dbt.getVal("TABLE_NAME").toString().toUpperCase(), dbt.getObject_id());
		}
		Map<Long, DbDataArray> fields = new HashMap<Long, DbDataArray>();
		for (Long id : dbts.keySet())
			fields.put(id, new DbDataArray());
		Map<String, String> labelCodes = new HashMap<String, String>();
		for (DbDataObject f : SvCore.select(c, "SELECT * FROM " + schema + ".vsvarog_fields" + now, List.of(), 51L).getItems()) {
			fields.get(f.getParent_id()).addDataItem(f);
			labelCodes.put(f.getVal("LABEL_CODE").toString().toUpperCase(), f.getVal("LABEL_CODE").toString());
		}
		Map<String, Map<String, String>> labels = new HashMap<String, Map<String, String>>();
		for (DbDataObject l : SvCore.select(c, "SELECT * FROM " + schema + ".svarog_labels", List.of(), null).getItems())
			labels.computeIfAbsent((String) l.getVal("LOCALE_ID"), k -> new HashMap<String, String>())
					.put((String) l.getVal("LABEL_CODE"), (String) l.getVal("LABEL_TEXT"));
		SvCore.dbts = dbts;
		SvCore.typeIds = typeIds;
		SvCore.fieldsByType = fields;
		SvCore.fieldTypes = fieldTypes(fields);
		SvCore.linkTypes = SvCore.select(c, "SELECT * FROM " + schema + ".vsvarog_link_type" + now, List.of(), 4L).getItems();
		SvCore.labels = labels;
		SvCore.labelCodes = labelCodes;
	}
}
