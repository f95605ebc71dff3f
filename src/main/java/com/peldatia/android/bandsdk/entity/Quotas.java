package com.peldatia.android.bandsdk.entity;

import org.json.JSONObject;

public class Quotas {
	private JSONObject quotas;

	public Quotas(JSONObject json) {
		quotas = json;
	}

	// remaining count of one quota ("post", "invitation", "message"), -1 if the server sent none
	public int getRemaining(String name) {
		JSONObject quota = quotas.optJSONObject(name);
		return quota == null ? -1 : quota.optInt("remaining", -1);
	}
}
