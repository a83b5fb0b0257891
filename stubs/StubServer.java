/*
 * Stand-in for the app's server, api.flashcard.example, which can't be reached here: a small
 * working server with the calls the app makes. Update info is served from flashcard_resource.xml,
 * login checks accounts.txt (userName:password:userId a line), favourites are kept in memory per
 * user. The app reaches it through the JVM proxy setting (http.proxyHost=127.0.0.1,
 * http.proxyPort=<port>), so the app keeps its own URLs.
 *
 * Start: java stubs/StubServer.java [port, default 8089] [folder of its files, default stubs]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
	/** userId -> the session id of its last login */
	static final Map<String, String> sessions = new ConcurrentHashMap<>();
	/** userId -> favourite cards as levelId/chapterId/cardId */
	static final Map<String, Set<String>> favourites = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		Path dir = Path.of(args.length > 1 ? args[1] : "stubs");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/AppConfig/flashcard_resource.xml",
				ex -> reply(ex, "text/xml", Files.readString(dir.resolve("flashcard_resource.xml"))));
		server.createContext("/Login", ex -> reply(ex, "application/json", login(form(ex), dir)));
		server.createContext("/Collect", ex -> reply(ex, "application/json", collect(form(ex))));
		server.start();
		System.out.println("stub server on 127.0.0.1:" + port);
	}

	static String login(Map<String, String> p, Path dir) throws IOException {
		if (missing(p, "userName", "password")) {
			return ret("102");
		}
		for (String line : Files.readAllLines(dir.resolve("accounts.txt"))) {
			String[] account = line.split(":");
			if (account.length == 3 && account[0].equals(p.get("userName")) && account[1].equals(p.get("password"))) {
				String sessionId = UUID.randomUUID().toString();
				sessions.put(account[2], sessionId);
				return "{\"ret\":\"100\",\"userId\":\"" + account[2] + "\",\"sessionId\":\"" + sessionId + "\"}";
			}
		}
		return ret("101");
	}

	/** status "0": the card is not a favourite yet, add it; "1": remove it. 103: it was already so. */
	static String collect(Map<String, String> p) {
		if (missing(p, "userId", "sessionId", "levelId", "chapterId", "cardId", "status")) {
			return ret("102");
		}
		if (!p.get("sessionId").equals(sessions.get(p.get("userId")))) {
			return ret("201");
		}
		Set<String> cards = favourites.computeIfAbsent(p.get("userId"), k -> ConcurrentHashMap.newKeySet());
		String card = p.get("levelId") + "/" + p.get("chapterId") + "/" + p.get("cardId");
		switch (p.get("status")) {
		case "0":
			return ret(cards.add(card) ? "100" : "103");
		case "1":
			return ret(cards.remove(card) ? "100" : "103");
		default:
			return ret("102");
		}
	}

	static boolean missing(Map<String, String> p, String... names) {
		for (String name : names) {
			if (p.getOrDefault(name, "").isEmpty()) {
				return true;
			}
		}
		return false;
	}

	static String ret(String code) {
		return "{\"ret\":\"" + code + "\"}";
	}

	/** The form fields of the request body and query. */
	static Map<String, String> form(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> p = new HashMap<>();
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	static void reply(HttpExchange ex, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
