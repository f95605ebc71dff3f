/*
 * Maps a URL scheme to its lowercase text; CONDITIONAL picks https when isSecured is true,
 * otherwise http.
 */
package com.peldatia.band.annotations.api;

public enum Scheme {
	HTTP,
	HTTPS,
	CONDITIONAL;
	
	public String getSchemeString(boolean isSecured) {
		if (this == CONDITIONAL) {
			return (isSecured ? HTTPS : HTTP).name().toLowerCase();
		}
		else {
			return this.name().toLowerCase();
		}
	}
}
