/*
 * Shadows WebIconDatabase.getInstance so that it returns an anonymous instance whose every method
 * does nothing. ADViewTest turns it on through @Config.
 */
package com.zalnevan.webview;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Robolectric has no WebView provider for WebIconDatabase.getInstance() (ADView.onCreate): an icon database keeping nothing.
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {
	@Implementation
	protected static WebIconDatabase getInstance() {
		return new WebIconDatabase() {
			public void open(String p) {}
			public void close() {}
			public void removeAllIcons() {}
			public void requestIconForPageUrl(String u, IconListener l) {}
			public void bulkRequestIconForPageUrl(ContentResolver c, String w, IconListener l) {}
			public void retainIconForPageUrl(String u) {}
			public void releaseIconForPageUrl(String u) {}
		};
	}
}
