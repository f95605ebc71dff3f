package com.zalnevan.band;

import static com.zalnevan.network.NetworkTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnevan.R;

import org.junit.Before;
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

	@Before
	public void server() {
		BandServer.start();
		BandServer.posts.clear();
	}

	/** As ShareDialog starts it for a shared web page (its link URL-encoded). */
	private NaverBand launch() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), NaverBand.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("linkButtonText", "https%3A%2F%2Fexample.com%2Fa%3Fq%3D1").putExtra("subTitle", "[번역 키보드]")
				.putExtra("body", "Example page").putExtra("imageUrl", "http://localhost:18080/shareImage/dev/1.jpg");
		return Robolectric.buildActivity(NaverBand.class, i).setup().get();
	}

	/** The browser part of the sign-in: the login page answers with the redirect to the app. */
	private static String signIn(NaverBand a) throws Exception {
		WebView web = a.findViewById(R.id.band_login_web);
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		String redirect = c.getHeaderField("Location");
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
		return redirect;
	}

	@Test
	public void showsTheBandsAndPostsTheSharedFieldsToTheChosenOne() throws Exception {
		NaverBand a = launch();
		signIn(a);
		ListView list = a.findViewById(R.id.band_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("Translation study", list.getAdapter().getItem(1));
		assertEquals(a.getString(R.string.band_choose), ((TextView) a.findViewById(R.id.band_message)).getText().toString());
		list.performItemClick(null, 1, 1);
		waitFor(() -> a.isFinishing());
		Map<String, String> post = BandServer.posts.get(0);
		assertEquals("band_" + Integer.toHexString("Translation study".hashCode()), post.get("band_key"));
		assertEquals("Example page", post.get("body"));
		assertEquals("[번역 키보드]", post.get("sub_title"));
		assertEquals("https://example.com/a?q=1", post.get("custom_url"));
		assertEquals("http://localhost:18080/shareImage/dev/1.jpg", post.get("image_url"));
	}

	@Test
	public void aLoginCodeUsedTwiceIsRefusedAsAuthError() throws Exception {
		NaverBand first = launch();
		String redirect = signIn(first);
		ListView list = first.findViewById(R.id.band_list);
		waitFor(() -> list.getAdapter() != null);
		NaverBand again = launch();
		WebView web = again.findViewById(R.id.band_login_web);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
		TextView message = again.findViewById(R.id.band_message);
		waitFor(() -> message.getText().toString().contains("10401"));
		assertEquals(0, BandServer.posts.size());
	}
}
