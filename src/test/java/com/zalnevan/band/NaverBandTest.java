/*
 * Takes NaverBand through sign-in and posting against BandServer, starting it with the extras
 * shown. The activity loads a login URL in its WebView; the test fetches that URL without
 * following redirects and passes the 302 Location header to the WebViewClient, as a browser would.
 * The activity should then list two bands. Clicking the second one posts the shared fields, and
 * the test reads the post back from BandServer.posts.
 */
package com.zalnevan.band;

import static com.zalnevan.network.NetworkTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.zalnevan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import stubs.server.BandServer;

@RunWith(RobolectricTestRunner.class)
public class NaverBandTest {
	static final String IMAGE = "http://localhost:18080/shareImage/dev/1.jpg";

	@Test
	public void signsInShowsTheBandsAndPostsTheSharedFieldsToTheChosenOne() throws Exception {
		BandServer.start();
		// posts is read statically, so it is cleared first to make sure index 0 below can only be
		// this test's post.
		BandServer.posts.clear();
		// as ShareDialog starts it for a web page (link URL-encoded)
		Intent i = new Intent(RuntimeEnvironment.getApplication(), NaverBand.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("linkButtonText", "https%3A%2F%2Fexample.com%2Fa%3Fq%3D1").putExtra("subTitle", "[번역 키보드]")
				.putExtra("body", "Example page").putExtra("imageUrl", IMAGE);
		NaverBand a = Robolectric.buildActivity(NaverBand.class, i).setup().get();
		// the browser's part: the login page redirects to the app
		WebView web = a.findViewById(R.id.band_login_web);
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		// shouldOverrideUrlLoading returns true when the client handles the redirect URL itself
		// instead of letting the WebView load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location")));

		ListView list = a.findViewById(R.id.band_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("Translation study", list.getAdapter().getItem(1));
		list.performItemClick(null, 1, 1);
		waitFor(() -> a.isFinishing());
		Map<String, String> post = BandServer.posts.get(0);
		// Expected post values: the band key is "band_" plus the hex hashCode of the band name,
		// the link arrives URL-decoded, and the body, subtitle and image URL are passed through as
		// given.
		assertEquals("band_" + Integer.toHexString("Translation study".hashCode()) + " Example page [번역 키보드] https://example.com/a?q=1 " + IMAGE,
				post.get("band_key") + " " + post.get("body") + " " + post.get("sub_title") + " " + post.get("custom_url") + " " + post.get("image_url"));
	}
}
