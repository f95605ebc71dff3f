/*
 * Turns a JSON response's "bands" array into a list of Band entries, each holding a band_key and a
 * name.
 */
package com.peldatia.android.bandsdk.entity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Bands {
	private List<Band> bands = new ArrayList<Band>();

	public Bands(JSONObject json) {
		JSONArray array = json.optJSONArray("bands");
		// A missing "bands" array leaves the list empty instead of failing.
		for (int i = 0; array != null && i < array.length(); i++) {
			bands.add(new Band(array.optJSONObject(i)));
		}
	}

	public List<Band> getBands() {
		return bands;
	}

	public static class Band {
		private String bandKey;
		private String name;

		public Band(JSONObject json) {
			// optString gives "" for an absent key, so these fields are never null.
			bandKey = json.optString("band_key");
			name = json.optString("name");
		}

		public String getBandKey() {
			return bandKey;
		}

		public String getName() {
			return name;
		}
	}
}
