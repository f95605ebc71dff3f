/*
 * Opens one GET connection and keeps it in conn, so the caller can read the returned stream and
 * then call disconnectHttpURLConnections. Disconnecting before the body is read would cut the
 * stream.
 */
package com.zalnevan.network;

import com.zalnevan.widget.myLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeoutException;

public class HttpRequestor {
	private static final String TAG = "HttpRequestor";

	URL url;
	int timeout;
	HttpURLConnection conn;

	public HttpRequestor(URL url, int timeoutSeconds) {
		this.url = url;
		// Converts seconds to milliseconds: 10 gives 10000, which is used for both the connect
		// limit and the read limit.
		this.timeout = timeoutSeconds * 1000;
	}

	/** GET the url; the body stream of an HTTP 200 answer. */
	public InputStream sendGet(String contentType) throws IOException, TimeoutException {
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type", contentType);
			int code = conn.getResponseCode();
			// Any other code, such as 404, throws with the code and url. conn stays set, so a
			// disconnect is still needed.
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " " + url);
			return conn.getInputStream();
		} catch (SocketTimeoutException e) {
			myLog.e(TAG, "sendGet timeout: " + url);
			throw new TimeoutException(e.getMessage());
		}
	}

	/** The whole stream, closed after reading. */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		try {
			// The loop stops when read returns -1 at the end of the stream. The finally closes the
			// stream even if a read fails.
			while ((n = in.read(buf)) > 0)
				bo.write(buf, 0, n);
		} finally {
			in.close();
		}
		return bo.toByteArray();
	}

	public void disconnectHttpURLConnections() {
		if (conn != null)
			conn.disconnect();
		conn = null;
	}
}
