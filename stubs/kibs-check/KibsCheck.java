/*
 * Stand-in for the outside bank-account check service that Application.checkKibs calls at the
 * context-param kibs_check.url. It answers GET ?val2check=<bank account><id number> with "OK"
 * when that value is a line of the accounts file, and with "NOK" otherwise.
 *
 * Run with: java stubs/kibs-check/KibsCheck.java [port (8091)] [accounts file (stubs/kibs-check/accounts.txt)]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

public class KibsCheck {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
		Set<String> accounts = new HashSet<String>();
		for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/kibs-check/accounts.txt")))
			if (!line.trim().isEmpty() && !line.startsWith("#"))
				accounts.add(line.trim());
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/kibs_check", exchange -> {
			String value = null;
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null)
				for (String pair : query.split("&"))
					if (pair.startsWith("val2check="))
						value = URLDecoder.decode(pair.substring("val2check=".length()), StandardCharsets.UTF_8);
			byte[] answer = (value != null && accounts.contains(value) ? "OK" : "NOK").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		System.out.println("KIBS check stand-in listening on http://localhost:" + port + "/kibs_check");
	}
}
