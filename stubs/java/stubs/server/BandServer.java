// Stands in for the NAVER BAND servers the app's BAND SDK (com.peldatia...) calls: OAuth2 of auth.band.us
// (/oauth2/authorize, /oauth2/token) and the open API (/3rd/v1/bands, /3rd/v2/band/post), in the formats
// AuthApiResponseDataParser (plain JSON, non-200 on error) and GameApiResponseDataParser ({"result_code", "result_data"}) read,
// gzipped when the request accepts gzip.
// JDK HTTP server on loopback. One registered app (CLIENT_ID/SECRET, the pair of values/band.xml) and one account
// whose bands are the lines of stubs/data/band/bands.txt. Codes and tokens are issued per request; posts are kept in `posts`.
// start() points the app at it: system property band.host (NaverBand uses the real hosts when it is unset).
package stubs.server;

import com.peldatia.band.annotations.api.parser.data.ResponseDataParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class BandServer {
	public static final int PORT = 18091;
	public static final String HOST = "127.0.0.1:" + PORT;
	static final String CLIENT_ID = "zalnevan_band_client";
	static final String SECRET = "zalnevan_band_secret";
	static final int UNAUTHORIZED = 10401, INVALID_PARAMETER = 211, MISSING_PARAMETER = 212;

	private static final Set<String> codes = ConcurrentHashMap.newKeySet();
	private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
	/** Every accepted post: its form fields (band_key, body, image_url, sub_title, custom_url...). */
	public static final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private static HttpServer server;

	public static synchronized void start() {
		System.setProperty("band.host", HOST);
		if (server != null)
			return;
		try {
			Object old = System.getProperties().get("band.server"); // left by another Robolectric sandbox
			if (old instanceof HttpServer)
				((HttpServer) old).stop(0);
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			server.createContext("/", BandServer::serve);
			server.start();
			System.getProperties().put("band.server", server);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void serve(HttpExchange ex) throws IOException {
		try {
			VendorServer.Req r = new VendorServer.Req(ex);
			if (r.path.equals("/oauth2/authorize"))
				authorize(r);
			else if (r.path.equals("/oauth2/token"))
				token(r);
			else if (r.path.startsWith("/3rd/"))
				api(r);
			else
				json(r, 404, new JSONObject().put("error", "not_found"));
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	// The sign-in page of the stand-in signs the account in at once and sends the code to the app's redirect uri
	private static void authorize(VendorServer.Req r) throws Exception {
		String redirect = r.arg("redirect_uri");
		if (!"code".equals(r.arg("response_type")) || !CLIENT_ID.equals(r.arg("client_id")) || redirect == null) {
			json(r, 400, new JSONObject().put("error", "invalid_request"));
			return;
		}
		String code = UUID.randomUUID().toString();
		codes.add(code);
		r.ex.getResponseHeaders().set("Location", redirect + "?code=" + URLEncoder.encode(code, "UTF-8"));
		r.reply(302, "text/plain", new byte[0]);
	}

	private static void token(VendorServer.Req r) throws Exception {
		String query = r.ex.getRequestURI().getRawQuery();
		int sig = query == null ? -1 : query.indexOf("&signature=");
		String error = null;
		if (!CLIENT_ID.equals(r.arg("client_id")) || sig < 0)
			error = "invalid_client";
		else if (!sign(r.path + "?" + query.substring(0, sig)).equals(r.arg("signature")))
			error = "invalid_signature";
		else if (Math.abs(System.currentTimeMillis() - Long.parseLong(r.arg("timestamp"))) > 600000)
			error = "expired_timestamp";
		else if (!"authorization_code".equals(r.arg("grant_type")) || !codes.remove(r.arg("code")))
			error = "invalid_grant";
		if (error != null) {
			json(r, 401, new JSONObject().put("error", error));
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		json(r, 200, new JSONObject().put("access_token", token).put("token_type", "bearer")
				.put("refresh_token", UUID.randomUUID().toString()).put("expires_in", 3600).put("user_key", "user_" + Math.abs(CLIENT_ID.hashCode())));
	}

	private static void api(VendorServer.Req r) throws Exception {
		if (!tokens.contains(r.arg("access_token"))) {
			result(r, UNAUTHORIZED, new JSONObject().put("message", "invalid access token"));
			return;
		}
		Map<String, String> bands = bands();
		if (r.path.equals("/3rd/v1/bands")) {
			JSONArray list = new JSONArray();
			for (Map.Entry<String, String> b : bands.entrySet())
				list.put(new JSONObject().put("band_key", b.getKey()).put("name", b.getValue()));
			result(r, ResponseDataParser.RESULT_CODE_SUCCESS, new JSONObject().put("bands", list));
		} else if (r.path.equals("/3rd/v2/band/post") && "POST".equals(r.ex.getRequestMethod())) {
			if (!bands.containsKey(r.arg("band_key")))
				result(r, INVALID_PARAMETER, new JSONObject().put("message", "invalid band_key"));
			else if (r.arg("body") == null || r.arg("body").isEmpty())
				result(r, MISSING_PARAMETER, new JSONObject().put("message", "body is required"));
			else {
				Map<String, String> post = new HashMap<String, String>(r.q);
				post.remove("access_token");
				post.remove("path");
				posts.add(post);
				result(r, ResponseDataParser.RESULT_CODE_SUCCESS, new JSONObject().put("post_key", "post_" + posts.size()));
			}
		} else
			result(r, INVALID_PARAMETER, new JSONObject().put("message", "unknown api " + r.path));
	}

	private static Map<String, String> bands() throws IOException {
		Map<String, String> bands = new java.util.LinkedHashMap<String, String>();
		File f = new File(VendorServer.DATA, "band/bands.txt");
		for (String name : f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>())
			if (!name.trim().isEmpty())
				bands.put("band_" + Integer.toHexString(name.trim().hashCode()), name.trim());
		return bands;
	}

	static String sign(String url) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return Base64.getEncoder().encodeToString(mac.doFinal(url.getBytes(StandardCharsets.UTF_8)));
	}

	private static void result(VendorServer.Req r, int code, JSONObject data) throws Exception {
		json(r, 200, new JSONObject().put("result_code", code).put("result_data", data));
	}

	// gzip when the client accepts it, as the BAND servers do
	private static void json(VendorServer.Req r, int status, JSONObject body) throws IOException {
		byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
		String accept = r.ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (GZIPOutputStream z = new GZIPOutputStream(out)) {
				z.write(data);
			}
			data = out.toByteArray();
			r.ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		r.reply(status, "application/json; charset=UTF-8", data);
	}
}
