package com.peldatia.android.bandsdk.entity;

import org.json.JSONObject;

public class BandKey {
	private String bandKey;

	public BandKey(JSONObject json) {
		bandKey = json.optString("band_key");
	}

	public String getBandKey() {
		return bandKey;
	}
}
