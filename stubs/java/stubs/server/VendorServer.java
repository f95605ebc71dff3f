// Stands in for the app's own vendor backend: every path under R.string.url_domain, share_url,
// shareImage_url and rpad_httpdomain (http://localhost:18080). JDK HTTP server on loopback; it
// decrypts `enc` with the app's own MCrypt and keeps its state (points, uploads, counters) in memory.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalnevan.network.SecureNetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class VendorServer {
	public static final int PORT = 18080;
	/** Files served from here (tutorial images, terms texts, notices). */
	public static final File DATA = new File(System.getProperty("vendor.data", "stubs/data"));

	public interface Path { void handle(Req r) throws Exception; }

	private static final Map<String, Path> paths = new ConcurrentHashMap<String, Path>();
	/** Point balance per user; every user starts at 0. */
	public static final Map<String, Integer> points = new ConcurrentHashMap<String, Integer>();
	/** Counters by name (e.g. hits per path, board view counts). */
	public static final Map<String, Integer> counts = new ConcurrentHashMap<String, Integer>();
	/** Every request: path, query/form fields, and "dec" = the decrypted enc. */
	public static final List<Map<String, String>> record = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public static File uploads;
	private static HttpServer server;

	public static synchronized void start() {
		if (server != null)
			return;
		paths.clear();
		// each area's class adds its paths with VendorServer.add(...)
		NetPaths.register();
		BoardPaths.register();
		PointRoutes.register();
		StartupPaths.register();
		try {
			if (uploads == null)
				uploads = Files.createTempDirectory("vendor").toFile();
			Object old = System.getProperties().get("vendor.server"); // left by another Robolectric sandbox
			if (old instanceof HttpServer)
				((HttpServer) old).stop(0);
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			server.setExecutor(Executors.newCachedThreadPool());
			server.createContext("/", VendorServer::serve);
			server.start();
			System.getProperties().put("vendor.server", server);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Stops the server and forgets its state. */
	public static synchronized void stop() {
		if (server == null)
			return;
		server.stop(0);
		System.getProperties().remove("vendor.server");
		server = null;
		points.clear();
		counts.clear();
		record.clear();
	}

	public static void add(String path, Path p) {
		paths.put(path, p);
	}

	public static int points(String user) {
		Integer p = points.get(user);
		return p == null ? 0 : p;
	}

	public static int count(String name) {
		Integer c = counts.get(name);
		return c == null ? 0 : c;
	}

	public static void countUp(String name) {
		counts.merge(name, 1, Integer::sum);
	}

	private static void serve(HttpExchange ex) throws IOException {
		Req r = new Req(ex);
		try {
			countUp(r.path);
			record.add(r.q);
			Path p = paths.get(r.path);
			if (p != null)
				p.handle(r);
			else
				r.file();
		} catch (Exception e) {
			e.printStackTrace();
			r.reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** Decrypts an `enc` the way SecureNetworkUtil.getEncString(no, ...) made it. */
	public static String decrypt(int no, String enc) {
		return enc == null ? null : SecureNetworkUtil.getDecString(no, enc);
	}

	public static class Req {
		public final HttpExchange ex;
		public final String path;
		/** Query and urlencoded form fields, plus "path" and "dec". */
		public final Map<String, String> q = new HashMap<String, String>();
		public final byte[] body;
		/** Multipart parts by field name, and their file names. */
		public final Map<String, byte[]> parts = new HashMap<String, byte[]>();
		public final Map<String, String> fileNames = new HashMap<String, String>();

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			path = ex.getRequestURI().getPath();
			body = readAll(ex.getRequestBody());
			parseQuery(ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				parseQuery(new String(body, StandardCharsets.UTF_8));
			else if (type != null && type.contains("boundary="))
				parseMultipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
			q.put("path", path);
			if (q.containsKey("enc"))
				q.put("dec", decrypt(intArg("no", 0), q.get("enc")));
		}

		public String arg(String name) {
			return q.get(name);
		}

		public int intArg(String name, int def) {
			try {
				return Integer.parseInt(q.get(name).trim());
			} catch (Exception e) {
				return def;
			}
		}

		public void text(String s) throws IOException {
			reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}

		/** JSON with non-ASCII characters escaped, as PHP json_encode sends it. */
		public void json(String s) throws IOException {
			StringBuilder sb = new StringBuilder();
			for (char c : s.toCharArray())
				sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
			reply(200, "application/json", sb.toString().getBytes(StandardCharsets.US_ASCII));
		}

		public void reply(int code, String type, byte[] data) throws IOException {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
			if (data.length > 0) {
				OutputStream os = ex.getResponseBody();
				os.write(data);
				os.close();
			}
		}

		/** Serves a stored upload, else a file of stubs/data; 404 if neither has it. */
		public void file() throws IOException {
			File f = new File(uploads, path);
			if (!f.isFile())
				f = new File(DATA, path);
			if (!f.isFile() || path.contains("..")) {
				reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String n = f.getName();
			String type = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") ? "image/jpeg"
					: n.endsWith(".txt") ? "text/plain; charset=utf-8" : n.endsWith(".json") ? "application/json; charset=utf-8"
					: "application/octet-stream";
			reply(200, type, Files.readAllBytes(f.toPath()));
		}

		private void parseQuery(String s) throws IOException {
			if (s == null || s.isEmpty())
				return;
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				String k = i < 0 ? kv : kv.substring(0, i);
				String v = i < 0 ? "" : kv.substring(i + 1);
				q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			}
		}

		private void parseMultipart(String boundary) {
			String all = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
				int h = part.indexOf("\r\n\r\n");
				if (h < 0)
					continue;
				String head = part.substring(0, h);
				String content = part.substring(h + 4);
				if (content.endsWith("\r\n"))
					content = content.substring(0, content.length() - 2);
				String name = headParam(head, "name");
				if (name == null)
					continue;
				byte[] data = content.getBytes(StandardCharsets.ISO_8859_1);
				parts.put(name, data);
				String fn = headParam(head, "filename");
				if (fn != null)
					fileNames.put(name, fn);
				else
					q.put(name, new String(data, StandardCharsets.UTF_8));
			}
		}

		private static String headParam(String head, String key) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
			return m.find() ? m.group(1) : null;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			bo.write(buf, 0, n);
		return bo.toByteArray();
	}
}
