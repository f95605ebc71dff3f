/*
 * Describes one REST call (method code, scheme, host, path, parameters, upload files, mock flag,
 * return and entity classes) and turns it into a URL and a parsed response. Parameters and files
 * are filtered once at construction. getUrl joins the scheme with a caller-given host and the
 * path, and parseResponse hands the response to the parser chosen by the path prefix.
 */
package com.peldatia.band.annotations.api;

import com.android.volley.NetworkResponse;
import com.peldatia.band.annotations.api.parser.data.ResponseDataParserFactory;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RestApi를 담은 객체이다.
 * 
 *
 * @param <T>
 */
public class Api<T> {
	private int method;
	private Scheme scheme;
	private String host;
	private String path;
	private Map<String, String> params;
	private Map<String, File> files;
	private boolean isMockable;
	private Class<T> returnClass;
	/**
	 * Class built from each JSON object; it differs from returnClass when a list or Pageable is
	 * returned.
	 */
	private Class entityClass;

    public Api(int method, Scheme scheme, String host, String path, Map params, Map files, boolean isMockable, Class returnClass, Class entityClass) {
        this.method = method;
        this.scheme = scheme;
        this.host = host;
        this.path = path;
        this.params = removeNullValueFrom(params);
        this.files = removeNullValueFrom(files);
        this.isMockable = isMockable;
        this.returnClass = returnClass;
        this.entityClass = entityClass;
    }

    /**
     * Copies into a new map only String values other than the text "null" and File values,
     * dropping any other type, so {a:"1", b:"null"} yields {a:"1"}. A null or empty map is
     * returned as it is.
     */
    private <T> Map<String, T> removeNullValueFrom(Map<String, T> paramMap) {
        if (paramMap == null || paramMap.isEmpty()) return paramMap;

        Map<String, T> newParamMap = new HashMap<String, T>();

        Set<String> keySet = new HashSet<String>(paramMap.keySet());

        for (String key : keySet) {
            T value = paramMap.get(key);
            if (value instanceof String) {
                if (!"null".equals(value) && value != null)
                    newParamMap.put(key, value);
            }
            else if (value instanceof File) {
                if (value != null)
                    newParamMap.put(key, value);
            }
        }

        return newParamMap;
    }

    public int getMethod() {
		return method;
	}
	
	public Scheme getScheme() {
		return scheme;
	}
	
	public String getHost() {
		return host;
	}

    /**
     * The stored host is not used here; for example CONDITIONAL with isSecured false gives http,
     * then ://, then customHost and path.
     */
    public String getUrl(boolean isSecured, String customHost) {
        String scheme = this.scheme.getSchemeString(isSecured);
        StringBuilder urlBuilder = new StringBuilder(scheme).append("://").append(customHost).append(path);
        return urlBuilder.toString();
    }
	
	public boolean isMockable() {
		return isMockable;
	}
	
    public ApiResponse<T> parseResponse(NetworkResponse networkResponse) throws Exception {
		// A path that no registered parser accepts throws IllegalStateException here.
		return ResponseDataParserFactory.getResponseDataParser(path).parse(networkResponse, returnClass, entityClass);
    }
	
	public T createResultData(JSONObject resultDataJsonObject) throws Exception {
		Constructor<T> constructor = entityClass.getDeclaredConstructor(JSONObject.class);
		return constructor.newInstance(resultDataJsonObject);
	}
	
	public T createResultData(JSONArray resultDataJsonArray) throws Exception {
		List<T> list = new ArrayList<T>();
		// Every element must be a JSON object; each goes through the single-object overload, which
		// needs a JSONObject constructor on entityClass.
		for (int i=0; i<resultDataJsonArray.length(); i++) {
			JSONObject resultDataJsonObject = resultDataJsonArray.getJSONObject(i);
			list.add(createResultData(resultDataJsonObject));
		}
		return (T) list;
	}
	
	public Map<String, String> getParams() {
		return params;
	}

    public Map<String, File> getFiles() {
        return files;
    }
	
	public String getPath() {
		// Wraps the path in double quotes, unlike the raw path used by getUrl and parseResponse.
		return "\"" + path + "\"";
	}
	
	@Override
	public String toString() {
		return getClass().getName() + "@" + String.format("[method=%d, scheme=%s, host=%s, path=%s, returnClass=%s, params=%s]", method, scheme.name(), host, path, returnClass.getSimpleName(), params);
	}
}
