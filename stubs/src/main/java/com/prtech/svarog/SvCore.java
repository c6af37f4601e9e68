/*
 * Stand-in for the svarog framework's SvCore (com.prtech.svarog), written from its callers in
 * prinolin: the base of the readers and writers. Each instance made from a session token opens its
 * own connection to the H2 storage (auto-commit on); one made from another instance shares that
 * connection and transaction. The statics answer from the type registry that SvStorage loads.
 */
package com.prtech.svarog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;
import com.prtech.svarog_common.DbSearchCriterion;

public abstract class SvCore {
	static final List<String> HEADER = List.of("PKID", "META_PKID", "OBJECT_ID", "DT_INSERT", "DT_DELETE",
			"PARENT_ID", "OBJECT_TYPE", "STATUS", "USER_ID");

	static Map<Long, DbDataObject> dbts = new HashMap<Long, DbDataObject>();
	static Map<String, Long> typeIds = new HashMap<String, Long>();
	static Map<Long, DbDataArray> fieldsByType = new HashMap<Long, DbDataArray>();
	static Map<Long, Map<String, String>> fieldTypes = new HashMap<Long, Map<String, String>>();
	static List<DbDataObject> linkTypes = new ArrayList<DbDataObject>();
	static Map<String, Map<String, String>> labels = new HashMap<String, Map<String, String>>();
	static Map<String, String> labelCodes = new HashMap<String, String>();
	private static boolean ready;

	final Connection conn;
	private final boolean ownsConnection;
	final DbDataObject instanceUser;

	SvCore(String sessionId) throws SvException {
		ensureReady();
		try {
			this.conn = SvStorage.connect();
			this.instanceUser = userBySession(conn, sessionId);
			if (instanceUser == null)
				conn.close();
		} catch (SQLException e) {
			throw new SvException("system.error.db_connection", null, e);
		}
		if (instanceUser == null)
			throw new SvException("system.error.invalid_session", null);
		this.ownsConnection = true;
	}

	SvCore(SvCore parent) {
		this.conn = parent.conn;
		this.instanceUser = parent.instanceUser;
		this.ownsConnection = false;
	}

	static synchronized void ensureReady() {
		if (!ready) {
			try {
				SvStorage.initialize();
			} catch (Exception e) {
				throw new IllegalStateException("The svarog storage could not be initialised", e);
			}
			ready = true;
		}
	}

	static Map<String, Map<String, String>> labels() {
		ensureReady();
		return labels;
	}

	private static DbDataObject copy(DbDataObject o) {
		if (o == null)
			return null;
		DbDataArray a = new DbDataArray();
		a.addDataItem(o);
		DbDataArray b = new DbDataArray();
		b.fromJson(a.toJson());
		return b.getItems().get(0);
	}

	public static DbDataObject getLinkType(String linkName, Long objType1, Long objType2) {
		ensureReady();
		return copy(linkType(linkName, objType1, objType2));
	}

	static DbDataObject linkType(String linkName, Long objType1, Long objType2) {
		for (DbDataObject lt : linkTypes)
			if (lt.getVal("LINK_TYPE").toString().equalsIgnoreCase(linkName) && lt.getVal("LINK_OBJ_TYPE_1").equals(objType1)
					&& lt.getVal("LINK_OBJ_TYPE_2").equals(objType2))
				return lt;
		return null;
	}

	public static DbDataObject getLinkType(String linkName, DbDataObject dbt1, DbDataObject dbt2) {
		return getLinkType(linkName, dbt1.getObject_id(), dbt2.getObject_id());
	}

	public static DbDataObject getRepoDbt() {
		return getDbt(1L);
	}

	public static DbDataArray getRepoDbtFields() {
		return getFields(1L);
	}

	/**
	 * Names are matched without regard to case; a name not found is tried again with the master
	 * repository's prefix, the prefix of the framework's own tables (e.g. "JOB" is "SVAROG_JOB").
	 */
	public static Long getTypeIdByName(String name) {
		ensureReady();
		return typeId(name);
	}

	static Long typeId(String name) {
		if (name == null)
			return null;
		Long id = typeIds.get(name.toUpperCase());
		return id != null ? id : typeIds.get((SvConf.getMasterRepo() + "_" + name).toUpperCase());
	}

	public static Long getTypeIdByName(String name, String schema) {
		return getTypeIdByName(name);
	}

	public static DbDataArray getFields(Long typeId) {
		ensureReady();
		DbDataArray ret = new DbDataArray();
		DbDataArray fields = fieldsByType.get(typeId);
		if (fields != null)
			for (DbDataObject f : fields.getItems())
				ret.addDataItem(copy(f));
		return ret;
	}

	/**
	 * The label code of a registered field that is, case aside, the given key; null if none is.
	 */
	public static String getFieldLabelCode(String key) {
		ensureReady();
		return labelCodes.get(key.toUpperCase());
	}

	public static DbDataObject getDbt(Long typeId) {
		ensureReady();
		return copy(dbts.get(typeId));
	}

	public static DbDataObject getDbtByName(String name) {
		Long id = getTypeIdByName(name);
		return id == null ? null : getDbt(id);
	}

	public static DbDataObject getUserBySession(String sessionId) throws SvException {
		ensureReady();
		try (Connection c = SvStorage.connect()) {
			return userBySession(c, sessionId);
		} catch (SQLException e) {
			throw new SvException("system.error.sql", null, e);
		}
	}

	private static DbDataObject userBySession(Connection c, String sessionId) throws SQLException {
		if (sessionId == null)
			return null;
		DbDataArray users = select(c, "SELECT u.* FROM " + view(57L) + " u JOIN " + SvConf.getDefaultSchema()
				+ ".svarog_sessions s ON s.USER_ID = u.OBJECT_ID WHERE s.SESSION_ID = ? AND u.DT_DELETE > ?",
				List.of(sessionId, new Timestamp(System.currentTimeMillis())), 57L);
		return users.getItems().isEmpty() ? null : users.getItems().get(0);
	}

	/**
	 * The view over the current and past rows of a type: the repository columns and the type's
	 * fields.
	 */
	static String view(Long typeId) {
		return SvConf.getDefaultSchema() + ".v" + dbts.get(typeId).getVal("TABLE_NAME").toString().toLowerCase();
	}

	/**
	 * Runs a query. Rows of a type (typeId not null) become objects with their header read from the
	 * repository columns; other rows keep every column as a value and have object type 0.
	 */
	static DbDataArray select(Connection c, String sql, List<Object> params, Long typeId) throws SQLException {
		DbDataArray ret = new DbDataArray();
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.size(); i++)
				ps.setObject(i + 1, params.get(i));
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					DbDataObject o = new DbDataObject();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						String col = md.getColumnLabel(i).toUpperCase();
						Object v = fromJdbc(rs.getObject(i));
						if (typeId == null || !HEADER.contains(col))
							o.setVal(col, v);
						else
							setHeader(o, col, v);
					}
					if (typeId == null)
						o.setObject_type(0L);
					ret.addDataItem(o);
				}
			}
		}
		return ret;
	}

	static void setHeader(DbDataObject o, String col, Object v) {
		switch (col) {
		case "PKID":
			o.setPkid((Long) v);
			break;
		case "OBJECT_ID":
			o.setObject_id((Long) v);
			break;
		case "PARENT_ID":
			o.setParent_id((Long) v);
			break;
		case "OBJECT_TYPE":
			o.setObject_type((Long) v);
			break;
		case "STATUS":
			o.setStatus((String) v);
			break;
		case "USER_ID":
			o.setUser_id((Long) v);
			break;
		case "DT_INSERT":
			o.setDt_insert((DateTime) v);
			break;
		case "DT_DELETE":
			o.setDt_delete((DateTime) v);
			break;
		default:
		}
	}

	static Object fromJdbc(Object v) throws SQLException {
		if (v instanceof Integer || v instanceof Short || v instanceof java.math.BigInteger)
			return ((Number) v).longValue();
		if (v instanceof java.math.BigDecimal) {
			java.math.BigDecimal d = (java.math.BigDecimal) v;
			return d.scale() <= 0 || d.stripTrailingZeros().scale() <= 0 ? (Object) d.longValue() : (Object) d.doubleValue();
		}
		if (v instanceof Timestamp)
			return new DateTime(((Timestamp) v).getTime());
		if (v instanceof java.sql.Date)
			return new DateTime(((java.sql.Date) v).getTime());
		if (v instanceof java.sql.Blob)
			return ((java.sql.Blob) v).getBytes(1, (int) ((java.sql.Blob) v).length());
		if (v instanceof java.sql.Clob)
			return ((java.sql.Clob) v).getSubString(1, (int) ((java.sql.Clob) v).length());
		return v;
	}

	/**
	 * Writes a new version of the object: the current version, if any, ends at dtInsert and a row
	 * with a new PKID (META_PKID = PKID) starts there. An object without an id gets a new one.
	 * Values that are not fields of the type are not stored.
	 */
	static void writeObject(Connection c, DbDataObject o, Long userId, DateTime dtInsert) throws SQLException {
		Long typeId = Long.valueOf(3L).equals(o.getObject_type()) ? 51L : o.getObject_type();
		if (typeId == null || !dbts.containsKey(typeId) || typeId == 1L)
			throw new SQLException("Unknown object type " + o.getObject_type());
		String schema = SvConf.getDefaultSchema();
		String repo = schema + "." + SvConf.getMasterRepo();
		Timestamp ts = new Timestamp(dtInsert.getMillis());
		Long pkid = nextVal(c, schema + ".svarog_pkid_seq");
		if (o.getObject_id() == null || o.getObject_id() == 0L)
			o.setObject_id(nextVal(c, schema + ".svarog_oid_seq"));
		else
			update(c, "UPDATE " + repo + " SET DT_DELETE = ? WHERE OBJECT_ID = ? AND OBJECT_TYPE = ? AND DT_DELETE > ?",
					List.of(ts, o.getObject_id(), typeId, ts));
		List<Object> repoRow = new ArrayList<Object>();
		repoRow.add(pkid);
		repoRow.add(pkid);
		repoRow.add(o.getObject_id());
		repoRow.add(ts);
		repoRow.add(new Timestamp(SvStorage.FAR_FUTURE.getMillis()));
		repoRow.add(o.getParent_id() == null ? 0L : o.getParent_id());
		repoRow.add(typeId);
		repoRow.add(o.getStatus());
		repoRow.add(userId);
		update(c, "INSERT INTO " + repo + " (" + String.join(", ", HEADER) + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
				repoRow);
		StringBuilder cols = new StringBuilder("PKID");
		StringBuilder marks = new StringBuilder("?");
		List<Object> row = new ArrayList<Object>();
		row.add(pkid);
		for (Map.Entry<String, String> f : fieldTypes.get(typeId).entrySet()) {
			cols.append(", \"").append(f.getKey()).append('"');
			marks.append(", ?");
			row.add(DbSearchCriterion.bindValue(o.getVal(f.getKey()), f.getValue()));
		}
		update(c, "INSERT INTO " + schema + "." + dbts.get(typeId).getVal("TABLE_NAME") + " (" + cols + ") VALUES ("
				+ marks + ")", row);
		o.setPkid(pkid);
		o.setObject_type(typeId);
		o.setUser_id(userId);
		o.setDt_insert(dtInsert);
		o.setDt_delete(SvStorage.FAR_FUTURE);
		if (typeId == 65L)
			writeFormFields(c, o, userId, dtInsert);
	}

	/**
	 * A form keeps the values of its fields as SVAROG_FORM_FIELD children (type 66): for each
	 * field of its form type (FORM_FIELD_LINK) whose label code or name the form carries as a key,
	 * the child with that FIELD_TYPE_ID gets the value as text, and <key>_1ST and <key>_2ND as its
	 * first and second check. Fields the form does not carry are left as they are.
	 */
	private static void writeFormFields(Connection c, DbDataObject form, Long userId, DateTime dtInsert) throws SQLException {
		Timestamp now = new Timestamp(dtInsert.getMillis());
		DbDataArray fieldTypes = select(c, "SELECT f.* FROM " + view(64L) + " f JOIN " + view(5L) + " l ON l.LINK_OBJ_ID_2 = "
				+ "f.OBJECT_ID AND l.LINK_OBJ_ID_1 = ? AND l.LINK_TYPE_ID = ? AND l.DT_DELETE > ? WHERE f.DT_DELETE > ?",
				List.of(form.getVal("FORM_TYPE_ID") == null ? 0L : form.getVal("FORM_TYPE_ID"),
						linkType("FORM_FIELD_LINK", 63L, 64L).getObject_id(), now, now), 64L);
		for (DbDataObject ft : fieldTypes.getItems()) {
			String key = null;
			for (String name : new String[] { (String) ft.getVal("LABEL_CODE"), (String) ft.getVal("FIELD_NAME") })
				if (key == null && name != null && !name.isEmpty()
						&& (hasKey(form, name) || hasKey(form, name + "_1ST") || hasKey(form, name + "_2ND")))
					key = name;
			if (key == null)
				continue;
			DbDataArray current = select(c, "SELECT * FROM " + view(66L) + " WHERE PARENT_ID = ? AND FIELD_TYPE_ID = ? AND DT_DELETE > ?",
					List.of(form.getObject_id(), ft.getObject_id(), now), 66L);
			DbDataObject field = current.getItems().isEmpty() ? new DbDataObject() : current.getItems().get(0);
			field.setObject_type(66L);
			field.setParent_id(form.getObject_id());
			field.setVal("FIELD_TYPE_ID", ft.getObject_id());
			String[][] parts = { { "", "VALUE" }, { "_1ST", "FIRST_CHECK" }, { "_2ND", "SECOND_CHECK" } };
			for (String[] part : parts)
				if (hasKey(form, key + part[0])) {
					Object v = form.getVal(key + part[0]);
					field.setVal(part[1], v == null ? null : v.toString());
				}
			writeObject(c, field, userId, dtInsert);
		}
	}

	private static boolean hasKey(DbDataObject o, String key) {
		return o.getValues().stream().anyMatch(e -> e.getKey().equals(key.toUpperCase()));
	}

	/**
	 * The forms with their field values keyed by the field's label code, and its first and second
	 * checks keyed <label code>_1ST and _2ND, typed as the field. A form's own values are also
	 * keyed by the label codes of its fields, and its form type's LABEL_CODE by that field's.
	 */
	static DbDataArray readForms(Connection c, DbDataArray forms, Timestamp refDate) throws SQLException {
		for (DbDataObject form : forms.getItems()) {
			for (DbDataObject f : fieldsByType.get(65L).getItems())
				form.setVal((String) f.getVal("LABEL_CODE"), form.getVal((String) f.getVal("FIELD_NAME")));
			for (DbDataObject f : fieldsByType.get(63L).getItems())
				if ("LABEL_CODE".equals(f.getVal("FIELD_NAME")))
					form.setVal((String) f.getVal("LABEL_CODE"), form.getVal("LABEL_CODE"));
			DbDataArray fields = select(c, "SELECT v.\"VALUE\", v.FIRST_CHECK, v.SECOND_CHECK, f.LABEL_CODE, f.FIELD_TYPE FROM "
					+ view(66L) + " v JOIN " + view(64L) + " f ON f.OBJECT_ID = v.FIELD_TYPE_ID AND f.DT_INSERT <= ? AND "
					+ "f.DT_DELETE > ? WHERE v.PARENT_ID = ? AND v.DT_INSERT <= ? AND v.DT_DELETE > ? ORDER BY v.OBJECT_ID",
					List.of(refDate, refDate, form.getObject_id(), refDate, refDate), null);
			for (DbDataObject f : fields.getItems()) {
				String label = (String) f.getVal("LABEL_CODE");
				String type = (String) f.getVal("FIELD_TYPE");
				form.setVal(label, typed(f.getVal("VALUE"), type));
				if (f.getVal("FIRST_CHECK") != null)
					form.setVal(label + "_1ST", typed(f.getVal("FIRST_CHECK"), type));
				if (f.getVal("SECOND_CHECK") != null)
					form.setVal(label + "_2ND", typed(f.getVal("SECOND_CHECK"), type));
			}
		}
		return forms;
	}

	private static Object typed(Object text, String fieldType) {
		if (text == null)
			return null;
		if ("NUMERIC".equals(fieldType) && text.toString().matches("-?\\d+"))
			return Long.valueOf(text.toString());
		if ("BOOLEAN".equals(fieldType))
			return Boolean.valueOf(text.toString());
		return text;
	}

	static int update(Connection c, String sql, List<Object> params) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.size(); i++)
				ps.setObject(i + 1, params.get(i));
			return ps.executeUpdate();
		}
	}

	static Long nextVal(Connection c, String sequence) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("SELECT NEXT VALUE FOR " + sequence); ResultSet rs = ps.executeQuery()) {
			rs.next();
			return rs.getLong(1);
		}
	}

	interface Work {
		void run() throws SQLException;
	}

	/**
	 * Runs the work as one transaction: on a connection in auto-commit mode it is committed, or
	 * rolled back when it fails; otherwise it waits for dbCommit.
	 */
	void atomically(Work work) throws SvException {
		try {
			boolean autoCommit = conn.getAutoCommit();
			if (autoCommit)
				conn.setAutoCommit(false);
			try {
				work.run();
				if (autoCommit)
					conn.commit();
			} catch (SQLException e) {
				if (autoCommit)
					conn.rollback();
				throw e;
			} finally {
				if (autoCommit)
					conn.setAutoCommit(true);
			}
		} catch (SQLException e) {
			throw new SvException("system.error.sql", null, e);
		}
	}

	public DbDataObject getInstanceUser() {
		return instanceUser;
	}

	public java.sql.Connection dbGetConn() {
		return conn;
	}

	public void setAutoCommit(boolean autoCommit) {
		try {
			conn.setAutoCommit(autoCommit);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public void dbSetAutoCommit(boolean autoCommit) {
		setAutoCommit(autoCommit);
	}

	public void dbCommit() throws SvException {
		try {
			if (!conn.getAutoCommit())
				conn.commit();
		} catch (SQLException e) {
			throw new SvException("system.error.sql", null, e);
		}
	}

	public void dbRollback() throws SvException {
		try {
			if (!conn.getAutoCommit())
				conn.rollback();
		} catch (SQLException e) {
			throw new SvException("system.error.sql", null, e);
		}
	}

	/**
	 * Closes the connection this instance opened; uncommitted work is rolled back. A second call
	 * does nothing.
	 */
	public void release() {
		if (!ownsConnection)
			return;
		try {
			if (!conn.isClosed()) {
				if (!conn.getAutoCommit())
					conn.rollback();
				conn.close();
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
