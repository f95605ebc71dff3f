/*
 * Drives the AndroidFacebook share screen under Robolectric, following the launch path ShareDialog
 * uses. The helper launches the screen with a link, a title and an image URL, waits for the
 * preview bitmap, types a message and presses OK. The test then answers the login activity that
 * the OK press started with a token, and checks the recorded feed post and the closing toast.
 * VendorServer is started in the helper and stopped after each test.
 */
package com.zalnevan.facebook;

import static com.zalnevan.network.NetworkTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.zalnevan.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class AndroidFacebookTest {
	static final String LINK = "https://example.com/a";
	/**
	 * The image URL is built from the app's url_domain string. It is sent as the imgurl extra and
	 * expected back as the post's picture, so both must be this same string.
	 */
	private final String image = RuntimeEnvironment.getApplication().getString(R.string.url_domain) + "/tutorial_trans/tutorials_ko.png";

	@After
	public void stop() {
		VendorServer.stop();
	}

	// as ShareDialog starts it
	private AndroidFacebook launchAndPressOk() throws Exception {
		VendorServer.start();
		// Facebook.requests is static and outlives a test. Clearing it here makes requests.get(0)
		// the post from this launch rather than one left by an earlier test.
		Facebook.requests.clear();
		// a signed app
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.zalnevan").signatures =
				new Signature[] { new Signature("0102") };
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AndroidFacebook.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("urltext", LINK).putExtra("title", "[번역 키보드]").putExtra("imgurl", image);
		AndroidFacebook a = Robolectric.buildActivity(AndroidFacebook.class, i).setup().get();
		assertEquals(LINK, ((TextView) a.findViewById(R.id.facebook_desc_tv)).getText().toString());
		ImageView preview = a.findViewById(R.id.facebook_source_iv);
		// NetworkTest.waitFor idles the main looper between polls, so the asynchronous preview
		// load can deliver its result. A BitmapDrawable appears only once it has.
		waitFor(() -> preview.getDrawable() instanceof BitmapDrawable);
		((EditText) a.findViewById(R.id.facebook_text)).setText("my words");
		a.findViewById(R.id.facebook_bt_ok).performClick();
		return a;
	}

	@Test
	public void showsLinkAndPreviewAndPostsAfterTheLogin() throws Exception {
		AndroidFacebook a = launchAndPressOk();
		// The OK press started an activity for result. Feeding it RESULT_OK with access_token and
		// expires_in completes the login, after which the test expects the post to be sent and the
		// activity to finish.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok").putExtra("expires_in", "3600"));
		waitFor(() -> a.isFinishing());
		Bundle post = Facebook.requests.get(0);
		// The six post fields are joined with spaces into one string, so any mismatch shows the
		// whole post in the failure message.
		assertEquals("me/feed POST my words " + LINK + " [번역 키보드] " + image, post.getString("graph_path") + " " + post.getString("method") + " "
				+ post.getString("message") + " " + post.getString("link") + " " + post.getString("name") + " " + post.getString("picture"));
		assertEquals("Facebook updated !", ShadowToast.getTextOfLatestToast());
	}
}
