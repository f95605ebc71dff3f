/*
 * Base for parsers that turn a Volley network response into an ApiResponse. Subclasses decide
 * which paths they accept and where the result data sits in the body. This class decodes the body,
 * gzip or plain, and converts the result data into the requested return class: null, a wrapped
 * string or number, an entity, a list or a Pageable.
 */
package com.peldatia.band.annotations.api.parser.data;

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;
import com.peldatia.band.annotations.api.ApiResponse;
import com.peldatia.band.annotations.api.Page;
import com.peldatia.band.annotations.api.Pageable;
import com.peldatia.band.annotations.api.parser.network.NetworkParserFactory;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResponseDataParser {
	/**
	 * Result code that V1ResponseDataParser treats as success and that V0ResponseDataParser always
	 * reports.
	 */
	public static final int RESULT_CODE_SUCCESS = 1;
	
	public abstract boolean isParsable(String path);
	public abstract <T> ApiResponse<T> parse(NetworkResponse networkResponse, Class<T> resultClass, Class entityClass) throws IOException, JSONException, ReflectiveOperationException;
	/**
	 * jsonObject is the parsed envelope when the subclass has one and null otherwise; responseData
	 * is the raw body.
	 */
	protected abstract JSONObject getResultDataJsonObject(JSONObject jsonObject, String responseData) throws JSONException;
	protected abstract JSONArray getResultDataJsonArray(JSONObject jsonObject, String responseData) throws JSONException;

	/**
	 * Checks run in order, so String and Boolean are matched before entityClass; an unsupported
	 * return class throws IllegalStateException.
	 */
	protected <T> T parseResultData(JSONObject jsonObject, String responseData, Class<T> resultClass, Class entityClass) throws JSONException, ReflectiveOperationException {
		if (resultClass.equals(Void.class)) {
			return null;
		}
		else if (resultClass.equals(String.class) || resultClass.equals(Boolean.class)) {
			//ex. {"return":"true"}
			JSONObject resultData = getResultDataJsonObject(jsonObject, responseData);
			// Takes the value under the object's first name and passes it to the class's String
			// constructor, so {"return":"true"} with Boolean gives a Boolean equal to true.
			return resultClass.getDeclaredConstructor(String.class).newInstance(resultData.getString(resultData.names().getString(0)));
		}
		else if (Number.class.isAssignableFrom(resultClass)) {
			//ex. {"return":1}
			return createNumberObject(getResultDataJsonObject(jsonObject, responseData), resultClass);
		}
		else if (resultClass.equals(entityClass)) {
			// Used when the return type is the entity itself, which needs a JSONObject
			// constructor.
			return createObject(getResultDataJsonObject(jsonObject, responseData), resultClass);
		}
		else if (resultClass.equals(Pageable.class)) {
            return (T) createPageable(getResultDataJsonObject(jsonObject, responseData), entityClass);
		}
		else if (List.class.isAssignableFrom(resultClass)) {
			// List elements are built from entityClass, not from the list type.
			return (T) createList(getResultDataJsonArray(jsonObject, responseData), entityClass);
		}
		else {
			throw new IllegalStateException(String.format("return class %s is not supported!", resultClass.getSimpleName()));
		}
	}
	
	protected <T> T createNumberObject(JSONObject jsonObject, Class<T> resultClass) throws ReflectiveOperationException, JSONException {
		String key = jsonObject.names().getString(0);
		Object value = jsonObject.get(key);
		// The value is turned into text first, so {"return":1} with Integer gives an Integer of 1
		// through its String constructor.
		return resultClass.getDeclaredConstructor(String.class).newInstance(String.valueOf(value));
	}

	protected <T> T createObject(JSONObject jsonObject, Class<T> resultClass) throws ReflectiveOperationException {
		Constructor<T> constructor = resultClass.getDeclaredConstructor(JSONObject.class);
		return constructor.newInstance(jsonObject);
	}
	
	@SuppressWarnings("unchecked")
	protected List createList(JSONArray jsonArray, Class entityClass) throws JSONException, ReflectiveOperationException {
		List list = new ArrayList();

		int size = jsonArray.length();
		for (int i = 0; i < size; i++) {
			if (entityClass.equals(String.class)) {
				list.add(jsonArray.optString(i));
			}
			else if (Number.class.isAssignableFrom(entityClass)) {
				list.add(entityClass.getConstructor(String.class).newInstance(jsonArray.optString(i)));
			} 
			else {
				JSONObject entityJsonObject = jsonArray.optJSONObject(i);
				list.add(createObject(entityJsonObject, entityClass));
			}
		}
		return list;
	}

	public Pageable createPageable(JSONObject resultDataJsonObject, Class entityClass) throws JSONException, ReflectiveOperationException {
		// A missing items array leaves an empty list rather than failing.
		JSONArray items = resultDataJsonObject.optJSONArray("items");

        List itemList = new ArrayList();
        if (items != null) {
            itemList = createList(items, entityClass);
        }

		// The paging object must be present because it is used directly; missing previous or next
		// parameters give a null page.
		JSONObject paging = resultDataJsonObject.optJSONObject("paging");
        JSONObject previousParams = paging.optJSONObject("previous_params");
        Page previousPage = previousParams != null ? new Page(previousParams) : null;
        
        JSONObject nextParams = paging.optJSONObject("next_params");
        Page nextPage = nextParams != null ? new Page(nextParams) : null;
        
        // A missing total gives 0.
        int totalCount = resultDataJsonObject.optInt("total");
        
        return new Pageable(itemList, previousPage, nextPage, totalCount, resultDataJsonObject);
	}
	
	protected String getResponseData(NetworkResponse networkResponse) throws IOException {
		Map<String, String> headers = networkResponse.headers;
		// Gzip bodies go to the gzip network parser; other bodies are decoded with the charset
		// Volley reads from the headers.
		if ("gzip".equalsIgnoreCase(headers.get("Content-Encoding"))) {
			return NetworkParserFactory.getNetworkParser("gzip").parse(networkResponse);
		} else {
			String parsed = new String(networkResponse.data, HttpHeaderParser.parseCharset(headers));
			return parsed;
		}
	}
}
