package com.zalnevan.network;

import org.apache.http.entity.AbstractHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** multipart/form-data body for an HttpPost: text fields and file parts, kept in memory. */
public class MultipartEntity extends AbstractHttpEntity {
	/**
	 * One boundary per entity; the header set in the constructor and every part written later must
	 * use the same string.
	 */
	private final String boundary = "---------" + System.currentTimeMillis();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private boolean finished = false;

	public MultipartEntity() {
		setContentType("multipart/form-data; boundary=" + boundary);
	}

	public void addPart(String key, String value) {
		write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + value + "\r\n");
	}

	public void addPart(String key, String fileName, InputStream fin) throws IOException {
		write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\n");
		byte[] tmp = new byte[4096];
		int l;
		// fin is read to its end here and left open.
		while ((l = fin.read(tmp)) != -1)
			out.write(tmp, 0, l);
		write("\r\n");
	}

	private void write(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.write(b, 0, b.length);
	}

	private byte[] body() {
		// The closing line is added once, on the first of getContentLength, getContent or writeTo;
		// later calls return the same bytes, as isRepeatable promises.
		if (!finished) {
			write("--" + boundary + "--\r\n");
			finished = true;
		}
		return out.toByteArray();
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public long getContentLength() {
		return body().length;
	}

	@Override
	public InputStream getContent() {
		return new ByteArrayInputStream(body());
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		outstream.write(body());
	}

	@Override
	public boolean isStreaming() {
		return false;
	}
}
