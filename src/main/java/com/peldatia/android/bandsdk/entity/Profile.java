package com.peldatia.android.bandsdk.entity;

import org.json.JSONObject;

// built by the SDK's parser (Api.createResultData / ResponseDataParser.createObject) through this constructor
public class Profile {
	public Profile(JSONObject json) {
	}
}
