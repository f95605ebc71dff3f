package com.peldatia.android.bandsdk.entity;

import org.json.JSONObject;

import java.util.List;

public class Friends {
	private List<Profile> friends;

	public Friends(JSONObject json) {
		friends = Profile.listOf(json.optJSONArray("friends"));
	}

	public List<Profile> getFriends() {
		return friends;
	}
}
