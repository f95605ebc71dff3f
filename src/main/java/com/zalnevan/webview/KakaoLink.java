/*
 * Reports whether any installed activity accepts a send intent for the kakaolink URI; it sends
 * nothing itself.
 */
package com.zalnevan.webview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

// Whether KakaoTalk is there to take kakaolink:// links
public class KakaoLink {
	static final String KAKAOLINK_BASEURL = "kakaolink://sendurl";
	private final Context context;

	private KakaoLink(Context context) {
		this.context = context;
	}

	public static KakaoLink getLink(Context context) {
		return new KakaoLink(context);
	}

	public boolean isAvailableIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse(KAKAOLINK_BASEURL));
		// MATCH_DEFAULT_ONLY counts only activities that startActivity could pick for this
		// implicit intent.
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}
}
