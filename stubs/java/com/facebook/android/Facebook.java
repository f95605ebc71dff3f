// Stand-in for Facebook SDK 3.x's legacy com.facebook.android.Facebook (a sign-in and posting service).
// authorize signs in through the Facebook app (the single-sign-on intent to com.facebook.katana's ProxyAuth,
// started for a result); authorizeCallback takes that result (access_token, expires_in, or error) and answers
// the DialogListener. request needs a valid session; instead of graph.facebook.com it keeps each call in
// `requests` (the params plus graph_path and method) and answers the Graph API's JSON ({"id"} or {"error"}).
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Facebook {
	public static final int DEFAULT_AUTH_ACTIVITY_CODE = 32665;
	public static final List<Bundle> requests = Collections.synchronizedList(new ArrayList<Bundle>());

	private final String appId;
	private String accessToken;
	private long accessExpires;
	private DialogListener authListener;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onCancel();
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authListener = listener;
		Intent intent = new Intent().setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
		intent.putExtra("client_id", appId);
		intent.putExtra("scope", TextUtils.join(",", permissions));
		activity.startActivityForResult(intent, DEFAULT_AUTH_ACTIVITY_CODE);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTH_ACTIVITY_CODE || authListener == null) return;
		DialogListener listener = authListener;
		authListener = null;
		if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onCancel();
		} else if (data.getStringExtra("error") != null) {
			listener.onFacebookError(new FacebookError(data.getStringExtra("error")));
		} else {
			accessToken = data.getStringExtra("access_token");
			String expiresIn = data.getStringExtra("expires_in");
			accessExpires = expiresIn == null || "0".equals(expiresIn) ? 0 : System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
			if (isSessionValid()) listener.onComplete(data.getExtras());
			else listener.onFacebookError(new FacebookError("Failed to receive access token."));
		}
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		if (!isSessionValid())
			return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token must be used to query information about the current user.\"}}";
		Bundle call = new Bundle(params);
		call.putString("graph_path", graphPath);
		call.putString("method", httpMethod);
		requests.add(call);
		return "{\"id\":\"" + requests.size() + "\"}";
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		accessToken = null;
		accessExpires = 0;
		return "true";
	}
}
