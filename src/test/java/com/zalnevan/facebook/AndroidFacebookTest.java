package com.zalnevan.facebook;

import static com.zalnevan.network.NetworkTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.zalnevan.R;

import org.junit.After;
import org.junit.Before;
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
	private String image;

	@Before
	public void server() {
		VendorServer.start();
		Facebook.requests.clear();
		image = RuntimeEnvironment.getApplication().getString(R.string.url_domain) + "/tutorial_trans/tutorials_ko.png";
	}

	@After
	public void stop() {
		VendorServer.stop();
	}

	/** As ShareDialog starts it for the Facebook target; the OK button asks for the Facebook login. */
	private AndroidFacebook launchAndPressOk() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AndroidFacebook.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("urltext", LINK).putExtra("title", "[번역 키보드]").putExtra("bodytext", "body").putExtra("imgurl", image);
		AndroidFacebook a = Robolectric.buildActivity(AndroidFacebook.class, i).setup().get();
		assertEquals(LINK, ((TextView) a.findViewById(R.id.facebook_desc_tv)).getText().toString());
		ImageView preview = a.findViewById(R.id.facebook_source_iv);
		waitFor(() -> preview.getDrawable() instanceof BitmapDrawable);
		((EditText) a.findViewById(R.id.facebook_text)).setText("my words");
		a.findViewById(R.id.facebook_bt_ok).performClick();
		return a;
	}

	@Test
	public void showsLinkAndPreviewAndPostsAfterTheLogin() throws Exception {
		AndroidFacebook a = launchAndPressOk();
		Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.facebook.katana", login.getComponent().getPackageName());
		shadowOf(a).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok").putExtra("expires_in", "3600"));
		waitFor(() -> a.isFinishing());
		Bundle post = Facebook.requests.get(0);
		assertEquals("me/feed", post.getString("graph_path"));
		assertEquals("POST", post.getString("method"));
		assertEquals("my words", post.getString("message"));
		assertEquals(LINK, post.getString("link"));
		assertEquals("[번역 키보드]", post.getString("name"));
		assertEquals(image, post.getString("picture"));
		assertEquals("Facebook updated !", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCanceledLoginClosesWithoutPosting() throws Exception {
		AndroidFacebook a = launchAndPressOk();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		waitFor(() -> a.isFinishing());
		assertTrue(Facebook.requests.isEmpty());
	}
}
