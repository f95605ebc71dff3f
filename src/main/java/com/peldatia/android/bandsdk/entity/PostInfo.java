package com.peldatia.android.bandsdk.entity;

import org.json.JSONObject;

public class PostInfo {
	private String postKey;
	private String content;

	public PostInfo(JSONObject json) {
		postKey = json.optString("post_key");
		content = json.optString("content");
	}

	public String getPostKey() {
		return postKey;
	}

	public String getContent() {
		return content;
	}
}
