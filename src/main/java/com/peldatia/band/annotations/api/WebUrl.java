/*
 * Holds a scheme, host and host-less URL for a web page and builds the full address with a
 * caller-supplied host.
 */
package com.peldatia.band.annotations.api;

import java.io.Serializable;

public class WebUrl implements Serializable {

	private static final long serialVersionUID = 6019061007922151454L;
	private Scheme scheme;
	private String host;
	private String url;

	public WebUrl(Scheme scheme, String host, String url) {
		this.scheme = scheme;
		this.host = host;
		this.url = url;
	}
	
	public Scheme getScheme() {
		return scheme;
	}
	
	public String getHost() {
		return host;
	}

	public String getUrl(String customHost) {
		// Passes true, so CONDITIONAL always yields https; the stored host is not used.
		String scheme = this.scheme.getSchemeString(true);
		StringBuilder urlBuilder = new StringBuilder(scheme).append("://").append(customHost).append(url);
		return urlBuilder.toString();
	}
	
	@Override
	public String toString() {
		return WebUrl.class.getName() + "@" + String.format("[scheme=%s, host=%s, url=%s]", scheme.name(), host, url);
	}
}
