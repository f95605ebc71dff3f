/*
 * Chooses a body decoder by the response's Content-Encoding value. Only "gzip" (in any letter
 * case) is supported; any other value, including null, throws IllegalArgumentException.
 */
package com.peldatia.band.annotations.api.parser.network;

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class NetworkParserFactory {

	/**
	 * One shared, stateless decoder: it inflates the gzip bytes in 4 KB chunks and decodes the
	 * result with the charset named in the response headers.
	 */
	private static final NetworkParser GZIP = new NetworkParser() {
		@Override
		public String parse(NetworkResponse networkResponse) throws IOException {
			GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(networkResponse.data));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// The finally closes the gzip stream even when a corrupt body makes read throw; that
			// IOException then reaches the caller.
			try {
				while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			} finally {
				in.close();
			}
			return new String(out.toByteArray(), HttpHeaderParser.parseCharset(networkResponse.headers));
		}
	};

	public static NetworkParser getNetworkParser(String contentEncoding) {
		if ("gzip".equalsIgnoreCase(contentEncoding)) return GZIP;
		throw new IllegalArgumentException("unsupported content encoding: " + contentEncoding);
	}
}
