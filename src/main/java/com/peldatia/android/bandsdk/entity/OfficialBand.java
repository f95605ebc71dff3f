package com.peldatia.android.bandsdk.entity;

import org.json.JSONObject;

public class OfficialBand {
	private boolean member;

	public OfficialBand(JSONObject json) {
		member = json.optBoolean("is_member");
	}

	public boolean isMember() {
		return member;
	}
}
