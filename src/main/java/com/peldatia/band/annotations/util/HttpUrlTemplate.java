/*
 * Fills {name} placeholders in a URL template from a parameter map, URL-encoding each value as
 * UTF-8, and keeps all other text unchanged.
 */
package com.peldatia.band.annotations.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// A relative url with {name} placeholders; expand() puts the url-encoded values in
public class HttpUrlTemplate {
	/**
	 * Names must be word characters, so "{user-id}" is not matched and stays in the url literally.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)\\}");
	private final String template;

	public HttpUrlTemplate(String template) {
		this.template = template;
	}

	public String expand(Map<String, ?> params) {
		Matcher m = PLACEHOLDER.matcher(template);
		StringBuffer url = new StringBuffer();
		while (m.find()) {
			Object value = params.get(m.group(1));
			// A missing or null parameter becomes "". quoteReplacement keeps "$" or "\" from being
			// read as group references. Example: "/bands/{band_key}" with band_key "a b" gives
			// "/bands/a+b".
			m.appendReplacement(url, Matcher.quoteReplacement(value == null ? "" : encode(String.valueOf(value))));
		}
		m.appendTail(url);
		return url.toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
