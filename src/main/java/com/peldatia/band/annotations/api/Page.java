/*
 * Holds paging query parameters as string pairs and appends them to a URL, skipping any that the
 * URL already carries.
 */
package com.peldatia.band.annotations.api;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class Page extends ConcurrentHashMap<String, String> {

    private static final long serialVersionUID = 8699616543749757791L;

    /**
     * Empty page, so addPageQuery on it returns the URL unchanged.
     */
    public static final Page FIRST_PAGE = new Page();
    
    private Page() {
    }
    
    public Page(HashMap params) {
        super(params);
    }

    public Page(JSONObject next) {
        // A null object leaves the page empty; each value is stored as the text optString returns.
        if (next == null) return;
        Iterator<String> keys = next.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            this.put(key, next.optString(key));
        }
    }

    public String addPageQuery(String url) {
        if (this.keySet().isEmpty()) {
            return url;
        }
        
        // Works on a copy so this page keeps all its fields. Example: URL /x?after=1 with
        // {after:2, limit:5} gives /x?after=1&limit=5&, and the substring cuts the trailing
        // separator.
        Page page = new Page(new HashMap<String, String>(this));
        page.removeDuplicatedFields(url);
        String queryUrl = page.generateQueryString(url);
        return queryUrl.substring(0, queryUrl.length() - 1);
    }

    private String generateQueryString(String url) {
        StringBuilder urlBuilder = new StringBuilder(url);
        urlBuilder.append(url.contains("?") ? "&" : "?");
        
        Iterator<String> iterator = this.keySet().iterator();
        while(iterator.hasNext()) {
            String field = iterator.next();
            urlBuilder.append(field);
            urlBuilder.append("=");
            urlBuilder.append(this.get(field));
            urlBuilder.append("&");
        }
        return urlBuilder.toString();
    }

    private void removeDuplicatedFields(String url) {
        Iterator<String> iterator = this.keySet().iterator();
        while(iterator.hasNext()) {
            String field = iterator.next();
            // Drops a field when the URL already has it as a query name right after ? or &;
            // removing during iteration is allowed on this concurrent map.
            if(url.matches(".*[?&]" + field + "=.*")) {
                this.remove(field);
            }
        }
    }

}
