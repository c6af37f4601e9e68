/*
 * Starts the webapp once per test JVM in an embedded Jetty on a port the OS picks, against an H2
 * in-memory database that both the webapp and the tests open by the same URL. Before the start it
 * passes the database URL and the data import file as system properties. It also launches the
 * bank-account check stub as a child process and sets its address as an init parameter of the
 * webapp. get and post send requests relative to the lazily built base address and wrap the status
 * and raw bytes. query reads the database directly, so tests can check what a call wrote.
 */
package prinolin;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The webapp as src/main/webapp and its web.xml describe it, started once for all tests in an
 * embedded Jetty on a free port, on a fresh in-memory database holding src/test/resources/data.json,
 * with the bank-account check stand-in of stubs/kibs-check and the report templates of src/main/jrxml.
 */
final class TestServer {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while the JVM runs, even with no
	 * connection open, so query sees the webapp's data. INIT runs on every new connection. The
	 * escaped semicolon keeps both statements inside INIT, which creates and selects the svarog
	 * schema.
	 */
	static final String DB_URL = "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1;MODE=Oracle;"
			+ "INIT=CREATE SCHEMA IF NOT EXISTS svarog\\;SET SCHEMA svarog";
	/**
	 * Stays null until the first base() call and is only written inside that synchronized method.
	 */
	private static String base;
	private static final HttpClient client = HttpClient.newHttpClient();

	static final class Answer {
		final int status;
		final String body;
		final byte[] bytes;

		/**
		 * The body is decoded as UTF-8 so text answers can be compared directly. The bytes are
		 * kept for answers that are not text.
		 */
		Answer(int status, byte[] bytes) {
			this.status = status;
			this.bytes = bytes;
			this.body = new String(bytes, StandardCharsets.UTF_8);
		}
	}

	private TestServer() {
	}

	/**
	 * Synchronized, so tests running in parallel start only one server. Every get and post goes
	 * through here, so the first request of any test starts everything.
	 */
	static synchronized String base() throws Exception {
		if (base == null) {
			// Set before server.start() because SvConf.getParam lets a system property
			// "svarog.<key>" override svarog.properties, here the keys conn.string and
			// data.import.
			System.setProperty("svarog.conn.string", DB_URL);
			System.setProperty("svarog.data.import", "src/test/resources/data.json");
			// Port 0 binds a free port; the real port is read back from the first connector when
			// the base is built.
			Server server = new Server(0);
			WebAppContext webapp = new WebAppContext("src/main/webapp", "/triglav_rest");
			server.setHandler(webapp);
			server.start();
			webapp.setInitParameter("kibs_check.url", "http://localhost:" + startKibsCheck() + "/kibs_check");
			base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/triglav_rest/";
		}
		return base;
	}

	/** A value read straight from the database, e.g. the current ADM of a claim. */
	static Object query(String sql, Object... params) throws Exception {
		try (java.sql.Connection c = java.sql.DriverManager.getConnection(DB_URL, "sa", "");
				java.sql.PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (java.sql.ResultSet rs = ps.executeQuery()) {
				// Only the first column of the first row is returned; a query with no rows gives
				// null.
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	/** The database's open connections, to see that a call releases the ones it opened. */
	static Object openConnections() throws Exception {
		// Compared before and after a call; equal counts mean the call closed every H2 session it
		// opened.
		return query("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
	}

	private static int startKibsCheck() throws Exception {
		int port;
		// Binds port 0 only to learn a free port, then closes the socket so the child process can
		// bind it.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Uses this JVM's own java executable when it is known, else "java" from the PATH, and
		// runs the stub as a single source file.
		Process kibs = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
				"stubs/kibs-check/KibsCheck.java", String.valueOf(port), "stubs/kibs-check/accounts.txt")
				.redirectErrorStream(true).start();
		// Kills the child when the test JVM exits, since nothing else stops it.
		Runtime.getRuntime().addShutdownHook(new Thread(kibs::destroy));
		// Blocks until the child prints its first line, which the stub does only after its server
		// has started. With stderr merged, a startup error also unblocks this.
		new java.io.BufferedReader(new java.io.InputStreamReader(kibs.getInputStream())).readLine();
		return port;
	}

	static Answer get(String path) throws Exception {
		HttpResponse<byte[]> r = client.send(HttpRequest.newBuilder(URI.create(base() + path)).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		return new Answer(r.statusCode(), r.body());
	}

	/**
	 * form holds alternating names and values; an odd count throws at form[i + 1]. A repeated name
	 * keeps its first position and its last value. Example: post("p", "a", "1", "b", "x y") sends
	 * "a=1&b=x+y".
	 */
	static Answer post(String path, String... form) throws Exception {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (int i = 0; i < form.length; i += 2)
			values.put(form[i], form[i + 1]);
		String body = values.entrySet().stream().map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
				+ URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
		HttpResponse<byte[]> r = client.send(HttpRequest.newBuilder(URI.create(base() + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
		return new Answer(r.statusCode(), r.body());
	}
}
