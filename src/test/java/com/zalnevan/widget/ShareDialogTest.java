package com.zalnevan.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.zalnevan.R;
import com.zalnevan.band.NaverBand;
import com.zalnevan.webview.ADView;
import com.zalnevan.webview.ShadowWebIconDatabase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import stubs.server.VendorServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class ShareDialogTest {
	static final String PAGE = "https://example.com/a?q=1";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowPackageManager pm = shadowOf(app.getPackageManager());

	@After
	public void stop() {
		VendorServer.stop();
	}

	private void install(String pkg) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = pkg;
		pm.installPackage(pi);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
	}

	/** The in-app browser's share button opens the dialog on its page. */
	private GridView openFromBrowser() {
		ADView a = Robolectric.buildActivity(ADView.class, new Intent(app, ADView.class).putExtra("QUERY", PAGE)).setup().get();
		ViewGroup frame = a.findViewById(R.id.main_content); // Robolectric's WebView gets no size of its own: give it its frame's
		frame.getChildAt(0).layout(0, 0, frame.getWidth(), frame.getHeight());
		System.out.println("DEBUG " + frame.getChildAt(0) + " " + frame.getWidth());
		a.findViewById(R.id.ad_result_share).performClick();
		return ShadowDialog.getLatestDialog().findViewById(R.id.share_box);
	}

	private static void choose(GridView grid, String pkg) {
		ListAdapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (pkg.equals(adapter.getItem(i)))
				adapter.getView(i, null, grid).findViewById(R.id.trans_result_share_icon).performClick();
	}

	private Intent started() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void listsTheInstalledTargetsOnly() {
		install("com.nhn.android.band");
		install("com.twitter.android");
		ListAdapter targets = openFromBrowser().getAdapter();
		assertEquals(2, targets.getCount());
		assertEquals("com.nhn.android.band", targets.getItem(0));
		assertEquals("com.twitter.android", targets.getItem(1));
	}

	@Test
	public void anIntentTargetGetsTextLinkAndScreenshotInTheChooser() {
		install("com.twitter.android");
		choose(openFromBrowser(), "com.twitter.android");
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.twitter.android", send.getPackage());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + PAGE));
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}

	@Test
	public void kakaoTalkGetsTheFeedTemplateWithTheUploadedShot() throws Exception {
		VendorServer.start();
		install("com.kakao.talk");
		GridView grid = openFromBrowser();
		ShadowDialog.getLatestDialog().findViewById(R.id.share_item1).performClick(); // title unchecked
		choose(grid, "com.kakao.talk");
		Intent talk = started();
		assertEquals("com.kakao.talk", talk.getPackage());
		JSONObject template = new JSONObject(talk.getData().getQueryParameter("template_json"));
		JSONObject content = template.getJSONObject("content");
		assertEquals("", content.getString("title"));
		assertTrue(content.getString("image_url").startsWith(app.getString(R.string.shareImage_url) + "/"));
		assertEquals(app.getString(R.string.share_url) + "/openUrl.php?url=" + URLEncoder.encode(PAGE, "UTF-8"),
				template.getJSONArray("buttons").getJSONObject(1).getJSONObject("link").getString("web_url"));
		assertEquals("Successfully sent KakaoLink v2 message.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bandGetsTheSharedFieldsAndTheUploadedShotThroughNaverBand() throws Exception {
		VendorServer.start();
		install("com.nhn.android.band");
		choose(openFromBrowser(), "com.nhn.android.band");
		Intent band = started();
		assertEquals(NaverBand.class.getName(), band.getComponent().getClassName());
		assertEquals(URLEncoder.encode(PAGE, "UTF-8"), band.getStringExtra("linkButtonText"));
		assertEquals(PAGE, band.getStringExtra("body")); // the page title
		String image = band.getStringExtra("imageUrl");
		assertEquals(200, ((HttpURLConnection) new URL(image).openConnection()).getResponseCode());
	}

	@Test
	public void anAppRemovedWhileTheDialogIsOpenSendsToItsStorePage() {
		install("com.nhn.android.band");
		GridView grid = openFromBrowser();
		pm.deletePackage("com.nhn.android.band");
		choose(grid, "com.nhn.android.band");
		Intent store = started();
		assertEquals("market://details?id=com.nhn.android.band", store.getDataString());
		assertNull(store.getComponent());
	}
}
