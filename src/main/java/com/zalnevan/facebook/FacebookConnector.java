/*
 * Wraps the Facebook SDK object for login and for posting to the user's feed. Login outcomes are
 * not returned but broadcast through SessionEvents, so a caller registers an AuthListener there
 * before calling login. A session that is still valid reports success at once, without showing the
 * dialog.
 */
package com.zalnevan.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.zalnevan.widget.myLog;

import java.io.IOException;
import java.net.URLDecoder;

import org.json.JSONObject;

// Facebook login and wall posts for AndroidFacebook, on the SDK 3.x Facebook class
public class FacebookConnector {
	static final String TAG = "FacebookConnector";
	private Facebook facebook;
	private Activity activity;
	private String[] permissions;

	public FacebookConnector(String appId, Activity activity, Context context, String[] permissions) {
		this.facebook = new Facebook(appId);
		this.activity = activity;
		this.permissions = permissions;
	}

	public Facebook getFacebook() {
		return facebook;
	}

	public void login() {
		if (facebook.isSessionValid()) {
			SessionEvents.onLoginSuccess();
			return;
		}
		facebook.authorize(activity, permissions, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				SessionEvents.onLoginSuccess();
			}

			public void onFacebookError(FacebookError e) {
				SessionEvents.onLoginError(e.getMessage());
			}

			// A cancel is reported as a login error with the fixed text "Action Canceled".
			public void onCancel() {
				SessionEvents.onLoginError("Action Canceled");
			}
		});
	}

	public void postMessageOnWall(String url, String title, String text, String imgUrl) throws Exception {
		Bundle params = new Bundle();
		params.putString("message", text);
		// The url arrives URL-encoded and is decoded before use, so "%2F" becomes "/". Empty
		// optional fields are left out of the post.
		if (!TextUtils.isEmpty(url)) params.putString("link", URLDecoder.decode(url, "UTF-8"));
		if (!TextUtils.isEmpty(title)) params.putString("name", title);
		if (!TextUtils.isEmpty(imgUrl)) params.putString("picture", imgUrl);
		String response = facebook.request("me/feed", params, "POST");
		myLog.d(TAG, "me/feed: " + response);
		// A reply carrying an "error" key becomes an IOException holding the whole reply. A reply
		// that is not JSON throws JSONException from the parse.
		if (new JSONObject(response).has("error")) throw new IOException(response);
	}
}
