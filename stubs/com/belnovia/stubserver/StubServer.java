// Local replacement server for the app's web services (flight status, airport boards, delays,
// weather, user accounts and trip sync, alert registration, control file, reviews). It is not
// part of the app: tests and the README start it, and the app's URL resources point at it.
package com.belnovia.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP server on 127.0.0.1 for every web service the app calls. Its answers are computed
 * from the data files (default directory stubs/server/data, or the system property
 * stubserver.data) and from each request; accounts, trips, alert registrations and reviews are
 * kept in memory while it runs.
 *
 * Paths: /fvxml/flights and /fvxml/test (flight status), /fids/cfids (airport boards),
 * /map/flight.png (flight map), /delays/data and /delays/map.png (delays), /weather/ (SOAP
 * weather, and its HTML page /weather/details), /userdb/api (accounts and trips), /fnas (alert
 * registration), /control/ (control file and data sets), /review/reviews (review posts).
 *
 * Run: java -cp <classes> com.belnovia.stubserver.StubServer [port [dataDir]]; tests use
 * start(port) and stop().
 */
public final class StubServer {
	public static final int DEFAULT_PORT = 8765;

	private static StubServer sCurrent;

	final World world;
	final FlightStatusService flights;
	final DelayService delays;
	final WeatherService weather;
	final UserDbService userDb;
	final FnasService fnas;
	final ControlService control;
	final ReviewService reviews;
	private final HttpServer server;
	private final ExecutorService executor;

	private StubServer(int port, File dataDir) throws IOException {
		world = new World(dataDir);
		flights = new FlightStatusService(world);
		delays = new DelayService(world);
		weather = new WeatherService(world);
		userDb = new UserDbService(world);
		fnas = new FnasService();
		control = new ControlService(world);
		reviews = new ReviewService();

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		route("/fvxml/", flights::handleStatus);
		route("/fids/", flights::handleBoards);
		route("/map/", flights::handleMap);
		route("/delays/", delays::handle);
		route("/weather/", weather::handle);
		route("/userdb/", userDb::handle);
		route("/fnas", fnas::handle);
		route("/control/", control::handle);
		route("/review/", reviews::handle);
		executor = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.start();
	}

	/** A request handler that answers through Exchange. */
	interface Service {
		void serve(Exchange x) throws Exception;
	}

	private void route(String path, Service service) {
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange he) throws IOException {
				Exchange x = new Exchange(he);
				try {
					service.serve(x);
				} catch (Exception e) {
					e.printStackTrace();
					x.send(500, "text/plain; charset=utf-8", ("server error: " + e).getBytes(StandardCharsets.UTF_8));
				} finally {
					he.close();
				}
			}
		});
	}

	/** Starts the server on 127.0.0.1 with the default data directory; stops a running one first. */
	public static synchronized StubServer start(int port) throws IOException {
		return start(port, defaultDataDir());
	}

	public static synchronized StubServer start(int port, File dataDir) throws IOException {
		stop();
		sCurrent = new StubServer(port, dataDir);
		return sCurrent;
	}

	public static synchronized void stop() {
		if (sCurrent != null) {
			sCurrent.server.stop(0);
			sCurrent.executor.shutdownNow();
			sCurrent = null;
		}
	}

	/** The running server, or null. */
	public static synchronized StubServer current() {
		return sCurrent;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public UserDbService getUserDb() {
		return userDb;
	}

	public FnasService getFnas() {
		return fnas;
	}

	public ReviewService getReviews() {
		return reviews;
	}

	static File defaultDataDir() {
		return new File(System.getProperty("stubserver.data", "stubs/server/data"));
	}

	public static void main(String[] args) throws Exception {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File dataDir = (args.length > 1) ? new File(args[1]) : defaultDataDir();
		StubServer s = start(port, dataDir);
		System.out.println("stub server listening on http://127.0.0.1:" + s.getPort() + "/ (data " + dataDir.getAbsolutePath() + ")");
		Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
		Thread.currentThread().join();
	}

	/** One request: its path, query fields, form fields and body, and the reply. */
	static final class Exchange {
		final HttpExchange he;
		final String path;
		final Map<String, String> query;
		private byte[] body;
		final Instant now = Instant.now();

		Exchange(HttpExchange he) {
			this.he = he;
			this.path = he.getRequestURI().getPath();
			this.query = parseFields(he.getRequestURI().getRawQuery());
		}

		String method() {
			return he.getRequestMethod();
		}

		String param(String name) {
			String v = query.get(name);
			return (v == null) ? null : v.trim();
		}

		byte[] body() throws IOException {
			if (body == null) {
				InputStream in = he.getRequestBody();
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int n;
				while ((n = in.read(chunk)) != -1) {
					b.write(chunk, 0, n);
				}
				body = b.toByteArray();
			}
			return body;
		}

		String bodyText() throws IOException {
			return new String(body(), StandardCharsets.UTF_8);
		}

		/** The form fields of a urlencoded POST body. */
		Map<String, String> form() throws IOException {
			return parseFields(bodyText());
		}

		/** Scheme, host and port the client used, for links back to this server. */
		String base() {
			String host = he.getRequestHeaders().getFirst("Host");
			if (host == null) {
				host = "127.0.0.1:" + he.getLocalAddress().getPort();
			}
			return "http://" + host;
		}

		void send(int status, String contentType, byte[] bytes) throws IOException {
			he.getResponseHeaders().set("Content-Type", contentType);
			he.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			if (bytes.length > 0) {
				OutputStream out = he.getResponseBody();
				out.write(bytes);
				out.close();
			}
		}

		void sendText(int status, String contentType, String text) throws IOException {
			send(status, contentType, text.getBytes(StandardCharsets.UTF_8));
		}
	}

	static Map<String, String> parseFields(String raw) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (raw == null || raw.isEmpty()) {
			return m;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = (eq < 0) ? pair : pair.substring(0, eq);
			String value = (eq < 0) ? "" : pair.substring(eq + 1);
			try {
				key = URLDecoder.decode(key, "UTF-8");
				value = URLDecoder.decode(value, "UTF-8");
			} catch (Exception e) {
				// keep the raw text of a field that is not valid percent-encoding
			}
			m.put(key, value);
		}
		return m;
	}

	static String xml(String s) {
		if (s == null) return "";
		StringBuilder b = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '&': b.append("&amp;"); break;
			case '"': b.append("&quot;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
}
