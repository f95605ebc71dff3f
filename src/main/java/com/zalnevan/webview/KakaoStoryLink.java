/*
 * Checks for an activity that takes storylink posts, and shares a local image file straight to the
 * story app by package name.
 */
package com.zalnevan.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

// Whether KakaoStory is there to take storylink:// posts, and an image post to it by intent
public class KakaoStoryLink {
	static final String STORYLINK_BASEURL = "storylink://posting";
	static final String KAKAOSTORY_PACKAGE = "com.kakao.story";
	private final Context context;

	private KakaoStoryLink(Context context) {
		this.context = context;
	}

	public static KakaoStoryLink getLink(Context context) {
		return new KakaoStoryLink(context);
	}

	public boolean isAvailableIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse(STORYLINK_BASEURL));
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public void openStoryLinkImageApp(Activity activity, String path) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		// Because the intent is bound to one package, startActivity throws
		// ActivityNotFoundException when that app is missing. isAvailableIntent tests a different
		// intent, the one with the storylink URI.
		intent.setPackage(KAKAOSTORY_PACKAGE);
		activity.startActivity(intent);
	}
}
