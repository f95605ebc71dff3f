package com.zalnevan.widget;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** multipart/form-data POST: headers and file parts, then finish() returns the answer's lines. */
public class MultipartUtility {
	private static final String LINE_FEED = "\r\n";

	private final String boundary;
	private final String charset;
	private final HttpURLConnection httpConn;
	/**
	 * Parts are buffered in memory and sent only by finish(); headers must be added before it,
	 * since request properties cannot change once connected.
	 */
	private final ByteArrayOutputStream parts = new ByteArrayOutputStream();

	public MultipartUtility(String requestURL, String charset, Map<String, String> headers) throws IOException {
		this.charset = charset;
		boundary = "===" + System.currentTimeMillis() + "===";
		httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
		httpConn.setConnectTimeout(30000);
		httpConn.setReadTimeout(30000);
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// Applied after Content-Type, so a Content-Type entry in headers replaces the multipart
		// one.
		if (headers != null)
			for (Map.Entry<String, String> h : headers.entrySet())
				httpConn.setRequestProperty(h.getKey(), h.getValue());
	}

	public void addHeaderField(String name, String value) {
		httpConn.setRequestProperty(name, value);
	}

	public void addFilePart(String fieldName, File uploadFile) throws IOException {
		String head = "--" + boundary + LINE_FEED
				+ "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"" + LINE_FEED
				+ "Content-Type: application/octet-stream" + LINE_FEED
				+ "Content-Transfer-Encoding: binary" + LINE_FEED + LINE_FEED;
		// Part headers, file name included, are encoded with charset; an unknown charset name
		// throws UnsupportedEncodingException.
		parts.write(head.getBytes(charset));
		FileInputStream in = new FileInputStream(uploadFile);
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1)
			parts.write(buffer, 0, n);
		in.close();
		parts.write(LINE_FEED.getBytes(charset));
	}

	public List<String> finish() throws IOException {
		// Each call appends a closing boundary, so finish() runs once per request.
		parts.write(("--" + boundary + "--" + LINE_FEED).getBytes(charset));
		OutputStream out = httpConn.getOutputStream();
		out.write(parts.toByteArray());
		out.close();
		int status = httpConn.getResponseCode();
		// Any status but 200, 201 included, ends in an IOException after disconnecting.
		if (status != HttpURLConnection.HTTP_OK) {
			httpConn.disconnect();
			throw new IOException("Server returned non-OK status: " + status);
		}
		List<String> response = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
		String line;
		while ((line = reader.readLine()) != null)
			response.add(line);
		reader.close();
		httpConn.disconnect();
		return response;
	}
}
