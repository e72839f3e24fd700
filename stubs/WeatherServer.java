/*
 * Stand-in for the weather servers that the app reads (weather.station.example/digiweather and
 * weather.example/weatherdata), which can't be had here. It listens on 127.0.0.1 port 80 and
 * computes every answer at the request from stubs/weather-data.txt; stubs/hosts points both names
 * at this machine.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherServer {

	private static final String DATA = System.getProperty("weather.data", "stubs/weather-data.txt");

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("WeatherServer: serving on 127.0.0.1:80");
	}

	/** Starts the server once; a port already taken means it is serving in this JVM. */
	public static synchronized void start() throws IOException {
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (BindException e) {
			return;
		}
		server.createContext("/digiweather/metar_get_countries.php", x -> reply(x, countries()));
		server.createContext("/digiweather/metar_get_locs.php", x -> reply(x, stations(query(x).get("cc"))));
		server.createContext("/digiweather/metar_get_search.php", x -> reply(x, search(query(x).get("city"))));
		server.createContext("/weatherdata/metar_get_data.php", x -> reply(x, reading(query(x))));
		server.start();
	}

	private static List<String[]> rows(String kind) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (f[0].equals(kind)) rows.add(f);
		}
		return rows;
	}

	private static String countries() throws IOException {
		List<String> out = new ArrayList<String>();
		for (String[] c : rows("country")) out.add(c[1] + "#" + c[2]);
		return String.join("|", out);
	}

	private static String stations(String cc) throws IOException {
		List<String> out = new ArrayList<String>();
		for (String[] s : rows("station")) if (s[1].equals(cc)) out.add(s[2] + "#" + s[3]);
		return String.join("|", out);
	}

	private static String search(String text) throws IOException {
		List<String> out = new ArrayList<String>();
		String t = text == null ? "" : text.toLowerCase();
		for (String[] s : rows("station"))
			if (s[2].toLowerCase().contains(t) || s[3].toLowerCase().contains(t))
				out.add("{\"cc\":\"" + s[1] + "\",\"icao\":\"" + s[2] + "\"}");
		return "[" + String.join(",", out) + "]";
	}

	/** RO stations are asked for by place name (loc=), the others by ICAO code (icao=). */
	private static String reading(Map<String, String> q) throws IOException {
		for (String[] s : rows("station")) {
			boolean ro = s[1].equals("RO");
			if (s[2].equals(ro ? q.get("loc") : q.get("icao"))) {
				long epoch = System.currentTimeMillis() / 1000 - Long.parseLong(s[9]);
				return String.join("|", s[4], s[5], s[6], s[7], s[8], s[3], Long.toString(epoch));
			}
		}
		return "ERROR: unknown station";
	}

	private static Map<String, String> query(HttpExchange x) {
		Map<String, String> q = new HashMap<String, String>();
		String raw = x.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	private static void reply(HttpExchange x, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		x.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(bytes);
		}
	}
}
