package com.peldatia.android.bandsdk.entity;

import org.json.JSONObject;

// built by the SDK's parser (Api.createResultData / ResponseDataParser.createObject) through this constructor
public class BandKey {
	public BandKey(JSONObject json) {
	}
}
