/*
 * Reads the "access_token" field of a JSON response; the token is null when that field is absent.
 */
package com.peldatia.android.bandsdk.entity;

import org.json.JSONObject;

public class AccessToken {
	private String accessToken;

	public AccessToken(JSONObject json) {
		accessToken = json.optString("access_token", null);
	}

	public String getAccessToken() {
		return accessToken;
	}
}
