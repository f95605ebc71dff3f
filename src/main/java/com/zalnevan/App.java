/*
 * Holds process-wide static state: the current QueryParams and the most recently set Activity,
 * shared across the app until replaced.
 */
package com.zalnevan;

import android.app.Activity;
import android.app.Application;

import com.zalnevan.data.QueryParams;

public class App extends Application {

	private static QueryParams queryParams;
	private static Activity currentActivity;

	public static void setQueryParams(QueryParams params) { queryParams = params; }

	public static QueryParams getQueryParams() { return queryParams; }

	public static void setActivity(Activity activity) { currentActivity = activity; }
}
