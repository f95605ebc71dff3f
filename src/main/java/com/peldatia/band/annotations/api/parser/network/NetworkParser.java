/*
 * Turns a raw Volley network response body into a decoded string.
 */
package com.peldatia.band.annotations.api.parser.network;

import com.android.volley.NetworkResponse;

import java.io.IOException;

public interface NetworkParser {
	String parse(NetworkResponse networkResponse) throws IOException;
}
