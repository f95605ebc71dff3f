package com.peldatia.android.bandsdk.entity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Profile {
	private String userKey;
	private String name;

	public Profile(JSONObject json) {
		userKey = json.optString("user_key");
		name = json.optString("name");
	}

	public String getUserKey() {
		return userKey;
	}

	public String getName() {
		return name;
	}

	static List<Profile> listOf(JSONArray array) {
		List<Profile> list = new ArrayList<Profile>();
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(new Profile(array.optJSONObject(i)));
		}
		return list;
	}
}
