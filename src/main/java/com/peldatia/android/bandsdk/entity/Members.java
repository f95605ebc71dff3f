package com.peldatia.android.bandsdk.entity;

import org.json.JSONObject;

import java.util.List;

public class Members {
	private List<Profile> members;

	public Members(JSONObject json) {
		members = Profile.listOf(json.optJSONArray("members"));
	}

	public List<Profile> getMembers() {
		return members;
	}
}
