// Stand-in for the practice's server (which can't be had): a small working HTTP server that answers
// the packets the app sends, as read off the app's code (see shared/server.md). Runs in-process for
// tests (PracticeServer.start()) or on its own (main).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Routes:
 * POST /api/post (plain base) and /secure/api/payment (secure base): form field jsonData, dispatched on
 * ClassName/MethodName; Payments/* only on the secure one, everything else only on the plain one.
 * POST /api/upload?Key=..&FileName=.. (also under /secure/): raw bytes, answers the stored name.
 * GET /files/... (images), /forms/common.zip and /forms/<package>/<name>.zip (zipped from the plain
 * folders stubs/server/forms/common and stubs/server/forms/<package>/<name>), and the read-backs
 * /outbox, /uploads, /tokens (JSON).
 */
public class PracticeServer {

	public static final int DEFAULT_PORT = 18080;

	private static PracticeServer instance;
	private static volatile boolean paymentsPaid = false;

	private final HttpServer http;
	private final ExecutorService pool;
	private final File root;
	private final Practices practices;
	private final Payments payments;
	private final List<JSONObject> outbox = new ArrayList<JSONObject>();
	private final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();
	private final List<String> tokens = new ArrayList<String>();
	private final List<JSONObject> paymentCalls = new ArrayList<JSONObject>();

	private PracticeServer(int port) throws IOException, JSONException {
		root = findRoot();
		String base = "http://localhost:" + port;
		practices = new Practices(new File(root, "data/practices.json"), base, new File(root, "files"));
		payments = new Payments(practices);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
		pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts the server once (port 18080, or the system property stubserver.port) and returns it. */
	public static synchronized PracticeServer start() {
		if (instance == null) {
			// Each Robolectric sandbox (e.g. another graphics mode) loads its own copy of this class:
			// the copy that served last is stopped first, so that this one can take the port.
			Object serving = System.getProperties().get("stubserver.stop");
			if (serving instanceof Runnable) {
				((Runnable) serving).run();
			}
			try {
				instance = new PracticeServer(Integer.getInteger("stubserver.port", DEFAULT_PORT));
			} catch (IOException | JSONException e) {
				throw new IllegalStateException("practice server stand-in did not start: " + e, e);
			}
			System.getProperties().put("stubserver.stop", (Runnable) PracticeServer::stop);
		}
		return instance;
	}

	/** Stops the server; the next start() begins with fresh records. */
	public static synchronized void stop() {
		if (instance != null) {
			instance.http.stop(0);
			instance.pool.shutdownNow();
			instance = null;
		}
	}

	/** Only tests set this: true makes charges go through, false (the default) declines them. */
	public static void setPaymentsPaid(boolean paid) {
		paymentsPaid = paid;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Practice server stand-in on http://localhost:" + Integer.getInteger("stubserver.port", DEFAULT_PORT) + "/");
		Thread.currentThread().join();
	}

	/** The Param of every Emails/SendEmail received, oldest first. */
	public synchronized List<JSONObject> outbox() {
		return new ArrayList<JSONObject>(outbox);
	}

	/** Uploaded files by stored name. */
	public synchronized Map<String, byte[]> uploads() {
		return new LinkedHashMap<String, byte[]>(uploads);
	}

	/** Device tokens received in Clients/GetInformation (User.DeviceToken), each once. */
	public synchronized List<String> tokens() {
		return new ArrayList<String>(tokens);
	}

	/** Every Payments/* packet received (ClassName, MethodName, Param), oldest first. */
	public synchronized List<JSONObject> paymentCalls() {
		return new ArrayList<JSONObject>(paymentCalls);
	}

	private static File findRoot() {
		String given = System.getProperty("stubserver.root");
		if (given != null) {
			return new File(given);
		}
		for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
			if (new File(d, "stubs/server/data/practices.json").isFile()) {
				return new File(d, "stubs/server");
			}
			if (new File(d, "data/practices.json").isFile()) {
				return d;
			}
		}
		throw new IllegalStateException("stubs/server not found from " + System.getProperty("user.dir"));
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			if (Boolean.getBoolean("stubserver.verbose")) {
				System.out.println("stubserver: " + method + " " + ex.getRequestURI());
			}
			if (path.contains("..")) {
				send(ex, 404, "text/plain", new byte[0]);
			} else if (method.equals("POST") && (path.equals("/api/post") || path.equals("/secure/api/payment"))) {
				String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
				JSONObject reply = api(form(body, StandardCharsets.ISO_8859_1).get("jsonData"), path.startsWith("/secure/"));
				send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
			} else if (method.equals("POST") && (path.equals("/api/upload") || path.equals("/secure/api/upload"))) {
				Map<String, String> q = form(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
				String stored = upload(q.get("Key"), q.get("FileName"), readAll(ex.getRequestBody()));
				JSONObject reply = envelope(true, "").put("Data", stored);
				send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
			} else if (method.equals("GET") && path.startsWith("/files/")) {
				sendFile(ex, new File(root, path.substring(1)));
			} else if (method.equals("GET") && path.equals("/forms/common.zip")) {
				sendZip(ex, new File(root, "forms/common"));
			} else if (method.equals("GET") && path.matches("/forms/[^/]+/[^/]+\\.zip")) {
				sendZip(ex, new File(root, path.substring(1, path.length() - 4)));
			} else if (method.equals("GET") && Arrays.asList("/outbox", "/uploads", "/tokens").contains(path)) {
				send(ex, 200, "application/json; charset=utf-8", readBack(path).getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** Answers one packet; always a JSON object with IsSuccess, Message, CallID and UserID. */
	private synchronized JSONObject api(String jsonData, boolean secure) throws JSONException {
		JSONObject packet;
		try {
			packet = new JSONObject(jsonData == null ? "" : jsonData);
		} catch (JSONException e) {
			return envelope(false, "Bad request: no readable jsonData.");
		}
		String call = packet.optString("ClassName") + "/" + packet.optString("MethodName");
		JSONObject p = packet.optJSONObject("Param");
		if (p == null) {
			p = new JSONObject();
		}
		if (call.startsWith("Payments/") != secure) {
			return envelope(false, "Wrong endpoint for " + call + ".");
		}
		if (secure) {
			paymentCalls.add(new JSONObject(packet.toString()));
		}
		JSONObject reply;
		switch (call) {
		case "Clients/GetInformation":
			JSONObject user = p.optJSONObject("User");
			String token = user == null ? "" : user.optString("DeviceToken", "");
			if (!token.equals("") && !tokens.contains(token)) {
				tokens.add(token);
			}
			reply = practices.getInformation(p);
			break;
		case "Emails/SendEmail":
			outbox.add(new JSONObject(p.toString()));
			reply = practices.sendEmail(p);
			break;
		case "Rewards/getPoints":
			reply = practices.getPoints(p);
			break;
		case "Rewards/getCatalog":
			reply = practices.getCatalog(p);
			break;
		case "Rewards/redeemPoints":
			reply = practices.redeemPoints(p);
			break;
		case "Payments/ProcessPayment":
			reply = payments.processPayment(p, paymentsPaid);
			break;
		case "Payments/SaveCardInfo":
			reply = payments.saveCardInfo(p);
			break;
		case "Payments/GetCardInfo":
			reply = payments.getCardInfo(p);
			break;
		case "Payments/VerifyExistingPin":
			reply = payments.verifyExistingPin(p);
			break;
		case "Payments/GetPlanInfo":
			reply = payments.getPlanInfo(p);
			break;
		case "Payments/ResetInfo":
			reply = payments.resetInfo(p);
			break;
		case "Payments/CancelPlan":
			reply = payments.cancelPlan(p);
			break;
		default:
			reply = envelope(false, "Unknown call " + call + ".");
		}
		return reply;
	}

	/** The conventional reply envelope, to which a call adds Data. */
	static JSONObject envelope(boolean success, String message) throws JSONException {
		return new JSONObject().put("IsSuccess", success).put("Message", message).put("CallID", 0).put("UserID", "0");
	}

	private synchronized String upload(String key, String fileName, byte[] bytes) {
		String name = clean(key == null ? "" : key) + "_" + (uploads.size() + 1) + "_" + clean(fileName == null ? "upload" : fileName);
		uploads.put(name, bytes);
		return name;
	}

	private static String clean(String s) {
		return s.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	private synchronized String readBack(String path) throws JSONException {
		if (path.equals("/outbox")) {
			return new JSONArray(outbox).toString();
		}
		if (path.equals("/tokens")) {
			return new JSONArray(tokens).toString();
		}
		JSONObject sizes = new JSONObject();
		for (Map.Entry<String, byte[]> e : uploads.entrySet()) {
			sizes.put(e.getKey(), e.getValue().length);
		}
		return sizes.toString();
	}

	/** Decodes a form body or query string ("a=1&b=2") with the given charset. */
	private static Map<String, String> form(String text, java.nio.charset.Charset charset) {
		Map<String, String> fields = new HashMap<String, String>();
		if (text == null) {
			return fields;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
			}
		}
		return fields;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void sendFile(HttpExchange ex, File f) throws IOException {
		if (!f.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String n = f.getName();
		String type = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") ? "image/jpeg" : n.endsWith(".html") ? "text/html"
				: n.endsWith(".css") ? "text/css" : "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(f.toPath()));
	}

	/** Zips the folder so that it unpacks as a folder of the same name, directory entries first. */
	private static void sendZip(HttpExchange ex, File dir) throws IOException {
		if (!dir.isDirectory()) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			addToZip(zip, dir, dir.getName() + "/");
		}
		send(ex, 200, "application/zip", bytes.toByteArray());
	}

	private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
		zip.putNextEntry(new ZipEntry(prefix));
		zip.closeEntry();
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				addToZip(zip, f, prefix + f.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
