/*
 * Parses responses for paths starting with /api/m2, whose body is the result data itself with no
 * envelope or result code.
 */
package com.peldatia.band.annotations.api.parser.data;

import com.android.volley.NetworkResponse;
import com.peldatia.band.annotations.api.ApiResponse;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V0ResponseDataParser extends ResponseDataParser {
	
	@Override
	public boolean isParsable(String path) {
		if (path.startsWith("/api/m2")) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public <T> ApiResponse<T> parse(NetworkResponse networkResponse, Class<T> resultClass, Class entityClass) throws IOException, JSONException, ReflectiveOperationException {
		String responseData = getResponseData(networkResponse);
		// The envelope argument is null because the whole body is the result; JSON errors
		// propagate as exceptions.
		T resultData = parseResultData(null, responseData, resultClass, entityClass);
		// The success code is always reported, with no error data.
		return new ApiResponse<T>(RESULT_CODE_SUCCESS, resultData, null);
	}

	@Override
	protected JSONObject getResultDataJsonObject(JSONObject jsonObject, String responseData) throws JSONException {
		// Parses the raw body again each time it is asked.
		return new JSONObject(responseData);
	}

	@Override
	protected JSONArray getResultDataJsonArray(JSONObject jsonObject, String responseData) throws JSONException {
		return new JSONArray(responseData);
	}
}
