/*
 * Carries a title, a body and an action as public, mutable strings; toString prints all three on
 * one line.
 */
package com.zalnevan.data;

public class QueryParams {

	public String title;
	public String body;
	public String action;

	public QueryParams(String title, String body, String action) {
		this.title = title;
		this.body = body;
		this.action = action;
	}

	@Override
	public String toString() {
		return "QueryParams{title=" + title + ", body=" + body + ", action=" + action + "}";
	}
}
