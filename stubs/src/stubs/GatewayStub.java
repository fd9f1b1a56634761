package stubs;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the servers the app calls, which cannot be had here: the search gateway
 * (gateway.example, search-gateway.example), the app site (app-site.example) and the upload server
 * (192.168.1.168). One HTTP server on 127.0.0.1; start() points the JVM's standard proxy setting
 * (http.proxyHost / http.proxyPort) at it, so the app's plain-HTTP requests reach it unchanged and
 * it answers by Host and path. The gateway's image recognition is replaced by reading the barcode in
 * the photo with ZXing and looking it up in stubs/catalog.json. The latest app version is the
 * setting gateway.version (default 1.5); each answer comes after gateway.delay milliseconds, and
 * requests are answered side by side, as a real server does.
 */
public final class GatewayStub {

	private static HttpServer server;
	private static JSONObject catalog;
	/** Each vsid's searches as link, time, imageurl. */
	private static final Map<String, JSONArray> history = new HashMap<String, JSONArray>();

	private GatewayStub() {
	}

	private static final class BadRequest extends Exception {
	}

	/** Starts the server once and points the proxy setting at it. */
	public static synchronized void start() throws IOException, JSONException {
		if (server == null) {
			catalog = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/catalog.json")), StandardCharsets.UTF_8));
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", GatewayStub::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String answer;
		int status = 200;
		try {
			answer = answer(exchange);
		} catch (BadRequest e) {
			answer = "search_type and Uploadfile are wanted";
			status = 400;
		} catch (Exception e) {
			answer = e.toString();
			status = 500;
		}
		if (answer == null) {
			answer = "not found";
			status = 404;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String answer(HttpExchange exchange) throws Exception {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		URI uri = exchange.getRequestURI();
		String where = host + uri.getPath();
		Map<String, String> query = form(uri.getRawQuery());
		boolean post = "POST".equals(exchange.getRequestMethod());
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Thread.sleep(Long.getLong("gateway.delay", 0));
		if (where.equals("app-site.example/ar/ver_cn.html")) {
			return System.getProperty("gateway.version", "1.5");
		} else if (where.equals("search-gateway.example/ar_gateway/") && query.containsKey("vsid")) {
			return searches(query.get("vsid"), null);
		} else if (where.equals("gateway.example/ar_gateway/") && "baidus".equals(query.get("ac"))) {
			return textSearch(query.get("word"), Integer.parseInt(query.get("webitemnum"))).toString();
		} else if (where.equals("gateway.example/ar_gateway/") && post && type.startsWith("multipart/form-data")) {
			Map<String, byte[]> parts = multipart(type, body);
			if (!parts.containsKey("search_type") || !parts.containsKey("Uploadfile")) {
				throw new BadRequest();
			}
			return imageSearch(query.get("vsid"), new String(parts.get("search_type"), StandardCharsets.UTF_8), parts.get("Uploadfile")).toString();
		} else if (where.equals("gateway.example/ar_gateway/") && post) {
			Map<String, String> fields = form(new String(body, StandardCharsets.UTF_8));
			return "<html><body>谢谢你的反馈！(" + fields.get("content").length() + ")</body></html>";
		} else if (where.equals("192.168.1.168/upload") && post) {
			StringBuilder received = new StringBuilder();
			for (Map.Entry<String, byte[]> part : multipart(type, body).entrySet()) {
				received.append(part.getKey()).append('=').append(part.getValue().length).append(" bytes\n");
			}
			return received.toString();
		}
		return null;
	}

	/** A vsid's searches as text, after adding the given one if there is one; one request at a time. */
	private static synchronized String searches(String vsid, JSONObject search) {
		JSONArray searches = history.computeIfAbsent(vsid, key -> new JSONArray());
		return search == null ? searches.toString() : searches.put(search).toString();
	}

	private static JSONArray textSearch(String word, int max) throws JSONException {
		JSONArray found = new JSONArray();
		for (JSONObject entry : entries()) {
			if (found.length() < max && (entry.getString("name").contains(word) || entry.getString("desc").contains(word))) {
				found.put(new JSONObject().put("name", entry.getString("name")).put("desc", entry.getString("desc")).put("link", entry.getString("link")));
			}
		}
		return found;
	}

	private static List<JSONObject> entries() throws JSONException {
		List<JSONObject> entries = new ArrayList<JSONObject>();
		for (String kind : new String[] { "books", "products" }) {
			JSONArray list = catalog.getJSONArray(kind);
			for (int i = 0; i < list.length(); i++) {
				entries.add(list.getJSONObject(i));
			}
		}
		return entries;
	}

	/**
	 * Search type 0 answers a book, 1 a product or an ISBN; then the entry's web results. A code
	 * that is not in the catalog, or a photo without one, answers an error.
	 */
	private static JSONArray imageSearch(String vsid, String searchType, byte[] photo) throws Exception {
		String code = decode(photo);
		JSONObject found = null;
		JSONObject first = null;
		for (JSONObject entry : code == null ? new ArrayList<JSONObject>() : entries()) {
			if (code.equals(entry.optString("isbn"))) {
				found = entry;
				first = "0".equals(searchType) ? copy(entry, "name", "author", "press", "isbn", "price", "desc", "imageurl")
						: copy(entry, "name", "desc", "imageurl").put("type", "isbn")
								.put("info", "作者: " + entry.getString("author") + "<br/>出版社: " + entry.getString("press") + "<br/>ISBN: " + code);
			} else if (code.equals(entry.optString("id")) && "1".equals(searchType)) {
				found = entry;
				first = copy(entry, "name", "spec", "unit", "imageurl").put("type", "product").put("id", code);
			}
		}
		JSONArray answer = new JSONArray();
		if (found == null) {
			answer.put(code == null ? new JSONObject().put("error", "no code in the photo") : new JSONObject().put("error", "not in the catalog").put("barcode", code));
		} else {
			answer.put(first);
			JSONArray results = found.getJSONArray("results");
			for (int i = 0; i < results.length(); i++) {
				answer.put(results.getJSONObject(i));
			}
		}
		searches(vsid, new JSONObject()
				.put("link", found == null ? "http://gateway.example/ar_gateway/?ac=baidus&word=" + code : found.getString("link"))
				.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
				.put("imageurl", found == null ? "" : found.getString("imageurl")));
		return answer;
	}

	private static JSONObject copy(JSONObject entry, String... names) throws JSONException {
		JSONObject copy = new JSONObject();
		for (String name : names) {
			copy.put(name, entry.get(name));
		}
		return copy;
	}

	/** The barcode in a photo, or null when there is none. */
	private static String decode(byte[] photo) throws IOException {
		BufferedImage image = photo == null ? null : ImageIO.read(new ByteArrayInputStream(photo));
		if (image == null) {
			return null;
		}
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image))),
					Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
		} catch (NotFoundException e) {
			return null;
		}
	}

	private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");

	/** The parts of a multipart/form-data body by name. */
	private static Map<String, byte[]> multipart(String contentType, byte[] body) {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		String all = new String(body, StandardCharsets.ISO_8859_1);
		Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
		for (String part : all.split(Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			Matcher name = NAME.matcher(end < 0 ? "" : part.substring(0, end));
			if (name.find()) {
				String data = part.substring(end + 4, part.length() - 2);
				parts.put(name.group(1), data.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return parts;
	}

	private static Map<String, String> form(String encoded) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return fields;
	}
}
