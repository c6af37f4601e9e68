/*
 * Stand-in for the svarog framework's SvSequence (com.prtech.svarog), written from its callers in
 * prinolin: named sequences, made on demand as database sequences shared by all sessions and
 * starting at 1. It opens its own connection.
 */
package com.prtech.svarog;

import java.sql.SQLException;
import java.sql.Statement;

public class SvSequence extends SvCore {

	public SvSequence(String sessionId) throws SvException {
		super(sessionId);
	}

	public Long getSeqNextVal(String name) throws SvException {
		return getSeqNextVal(name, true);
	}

	public Long getSeqNextVal(String name, boolean autoCommit) throws SvException {
		String seq = SvConf.getDefaultSchema() + ".\"SEQ_" + name.replace("\"", "\"\"") + "\"";
		try (Statement st = conn.createStatement()) {
			st.execute("CREATE SEQUENCE IF NOT EXISTS " + seq + " START WITH 1");
			return nextVal(conn, seq);
		} catch (SQLException e) {
			throw new SvException("system.error.sql", null, e);
		}
	}
}
