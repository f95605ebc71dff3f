// Stand-in for Facebook SDK 3.x's com.facebook.AppEventsLogger. activateApp checks, as the real one does,
// that the manifest names the app id (meta-data com.facebook.sdk.ApplicationId); the install event it would
// send to graph.facebook.com is dropped.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppEventsLogger {
	public static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

	public static void activateApp(Context context) {
		Object applicationId = null;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) applicationId = ai.metaData.get(APPLICATION_ID_PROPERTY);
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (applicationId == null) throw new IllegalArgumentException("Both context and applicationId must be non-null");
	}
}
