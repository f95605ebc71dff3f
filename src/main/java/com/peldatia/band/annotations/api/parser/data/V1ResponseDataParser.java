/*
 * Parses responses for paths starting with /v1 or /batch_v1, the Batch default, whose body is an
 * envelope holding result_code and result_data.
 */
package com.peldatia.band.annotations.api.parser.data;

import com.android.volley.NetworkResponse;
import com.peldatia.band.annotations.api.ApiResponse;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V1ResponseDataParser extends ResponseDataParser {
	
	@Override
	public boolean isParsable(String path) {
		if (path.startsWith("/v1") || path.startsWith("/batch_v1")) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public <T> ApiResponse<T> parse(NetworkResponse networkResponse, Class<T> resultClass, Class entityClass) throws IOException, JSONException, ReflectiveOperationException {
		String responseData = getResponseData(networkResponse);

		JSONObject jsonObject = new JSONObject(responseData);
		// A missing result_code throws JSONException.
		int resultCode = jsonObject.getInt("result_code");
		// On code 1 the result_data becomes typed data. Any other code returns null data with the
		// result_data object as error data, so result_data must then be an object.
		if (resultCode == RESULT_CODE_SUCCESS) {
			T resultData = parseResultData(jsonObject, responseData, resultClass, entityClass);
			return new ApiResponse<T>(resultCode, resultData, null);
		}
		else {
			return new ApiResponse<T>(resultCode, null, getResultDataJsonObject(jsonObject, responseData));
        }
	}
	
	@Override
	protected JSONObject getResultDataJsonObject(JSONObject jsonObject, String responseData) throws JSONException {
		return jsonObject.getJSONObject("result_data");
	}

	@Override
	protected JSONArray getResultDataJsonArray(JSONObject jsonObject, String responseData) throws JSONException {
		// Used only for List return classes, where result_data must be an array.
		return jsonObject.getJSONArray("result_data");
	}
}
