/*
 * Tests ShareDialog opened two ways: from the share button of AllTranslator's result dialog, and
 * directly with a page map as ADView uses. Packages are installed into ShadowPackageManager with a
 * launcher activity so the dialog lists them. choose then taps a grid item's icon and returns the
 * next started activity. The assertions cover a store page for an app removed after listing, a
 * chooser carrying text, link and screenshot, a Kakao link template, the NaverBand activity, a
 * LINE URI and the email app. VendorServer is stopped after every test, including the ones that
 * never start it.
 */
package com.zalnevan.widget;

import static com.zalnevan.network.NetworkTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.zalnevan.R;
import com.zalnevan.band.NaverBand;
import com.zalnevan.translate.AllTranslator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;

import stubs.server.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {
	/**
	 * The store link for this app's package. Shared text appends it after the body, and the Kakao
	 * button wraps it in openUrl.php.
	 */
	static final String LINK = "https://play.google.com/store/apps/details?id=com.zalnevan";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowPackageManager pm = shadowOf(app.getPackageManager());

	@After
	public void stop() {
		VendorServer.stop();
	}

	/**
	 * Installs pkg with a MAIN/LAUNCHER activity pkg.Main, so the package both exists and resolves
	 * as launchable.
	 */
	private void install(String pkg) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pm.installPackage(pi);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
	}

	// as the all-engines translation result shares
	private GridView openFromTranslation() throws Exception {
		// AllTranslator translates "hello" and shows its result dialog. Pressing that dialog's
		// share button opens the share dialog, whose grid is share_box.
		Robolectric.buildActivity(AllTranslator.class, new Intent(app, AllTranslator.class).putExtra("text", "hello")).setup();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.trans_result_share_btn).performClick();
		return ShadowDialog.getLatestDialog().findViewById(R.id.share_box);
	}

	/**
	 * The adapter items are package names. A fresh row view is built for the match and its icon
	 * clicked, and idling runs the posted work. The result is null when nothing was started, and
	 * it is also null when pkg is not listed.
	 */
	private Intent choose(GridView grid, String pkg) {
		ListAdapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (pkg.equals(adapter.getItem(i)))
				adapter.getView(i, null, grid).findViewById(R.id.trans_result_share_icon).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void listsTheInstalledTargetsAndAnAppRemovedMeanwhileGoesToItsStorePage() throws Exception {
		install("com.nhn.android.band");
		install("com.twitter.android");
		GridView grid = openFromTranslation();
		// Only the two installed targets are listed.
		assertEquals(2, grid.getAdapter().getCount());
		// Removing the package after listing sends its tap to the market page for that package.
		pm.deletePackage("com.nhn.android.band");
		assertEquals("market://details?id=com.nhn.android.band", choose(grid, "com.nhn.android.band").getDataString());
	}

	@Test
	public void anIntentTargetGetsTextLinkAndScreenshotInTheChooser() throws Exception {
		install("com.twitter.android");
		Intent chooser = choose(openFromTranslation(), "com.twitter.android");
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.twitter.android", send.getPackage());
		// The text is the body string, a newline, then LINK. The stream points at a non-empty
		// screenshot file.
		assertEquals(app.getString(R.string.trans_result_share_bodytext) + "\n" + LINK, send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}

	@Test
	public void kakaoTalkAndBandGetTheUploadedShotThroughTheSdkAndNaverBand() throws Exception {
		VendorServer.start();
		install("com.kakao.talk");
		install("com.nhn.android.band");
		GridView grid = openFromTranslation();
		// share_item1 unchecks the title, so the template's title is empty. The image goes to
		// shareImage_url, which is why VendorServer runs.
		ShadowDialog.getLatestDialog().findViewById(R.id.share_item1).performClick(); // title unchecked
		Intent talk = choose(grid, "com.kakao.talk");
		JSONObject template = new JSONObject(talk.getData().getQueryParameter("template_json"));
		assertEquals("", template.getJSONObject("content").getString("title"));
		assertTrue(template.getJSONObject("content").getString("image_url").startsWith(app.getString(R.string.shareImage_url) + "/"));
		assertEquals(app.getString(R.string.share_url) + "/openUrl.php?url=" + LINK,
				template.getJSONArray("buttons").getJSONObject(1).getJSONObject("link").getString("web_url"));
		assertTrue(ShadowToast.showedToast("Successfully sent KakaoLink v2 message."));

		// A new share dialog is opened, because the earlier one was used up by the first choice.
		Intent band = choose(openFromTranslation(), "com.nhn.android.band");
		assertEquals(NaverBand.class.getName(), band.getComponent().getClassName());
		// The three extras, joined with spaces, must read: link button text, subtitle holding the
		// keyboard name in brackets, then the body.
		assertEquals(LINK + " [" + app.getString(R.string.ime_name) + "] " + app.getString(R.string.trans_result_share_bodytext),
				band.getStringExtra("linkButtonText") + " " + band.getStringExtra("subTitle") + " " + band.getStringExtra("body"));
		assertTrue(band.getStringExtra("imageUrl").startsWith(app.getString(R.string.shareImage_url) + "/"));
	}

	@Test
	public void anInstalledAppWithNothingToShareIsNotSentToTheStore() throws Exception {
		install("com.instagram.android");
		GridView grid = openFromTranslation();
		ShadowDialog.getLatestDialog().findViewById(R.id.share_item3).performClick(); // image unchecked
		// With the image unchecked, this app is given nothing, and no activity is started at all,
		// not even a store page.
		assertNull(choose(grid, "com.instagram.android"));
	}

	// as ADView shares its page
	private GridView openForPage(boolean emoticon) {
		// Builds the dialog as a page share does, with a WebView to capture, an offset, and the
		// page's link and title. setEmoticon switches it to emoticon mode.
		ShareDialog share = new ShareDialog(app);
		share.init(new Handler(Looper.getMainLooper()), null);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("view", new WebView(app));
		map.put("offset", 0);
		map.put("link", "https://example.com/a?q=1");
		map.put("title", "Example");
		share.setShare(map);
		share.setEmoticon(emoticon);
		share.create().show();
		return ShadowDialog.getLatestDialog().findViewById(R.id.share_box);
	}

	@Test
	public void aPageGoesToLineWithItsLinkEncodedOnce() {
		install("jp.naver.line.android");
		GridView grid = openForPage(false);
		ShadowDialog.getLatestDialog().findViewById(R.id.share_item3).performClick(); // image unchecked
		// The data ends with CRLF and the link, each encoded once, so ":" appears as %3A and never
		// as %253A.
		assertTrue(choose(grid, "jp.naver.line.android").getDataString().endsWith("%0D%0Ahttps%3A%2F%2Fexample.com%2Fa%3Fq%3D1"));
	}

	@Test
	public void emoticonsGoToTheEmailApp() throws Exception {
		String mail = "com.android.email";
		install(mail);
		// The email package gets SEND for message/rfc822 and SENDTO for mailto. With activity
		// checking on, the started intent must resolve, and its data is just "mailto:".
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "message/rfc822");
		IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
		sendTo.addDataScheme("mailto");
		for (IntentFilter f : new IntentFilter[] { send, sendTo }) {
			f.addCategory(Intent.CATEGORY_DEFAULT);
			pm.addIntentFilterForActivity(new ComponentName(mail, mail + ".Main"), f);
		}
		shadowOf(app).checkActivities(true);
		assertEquals("mailto:", choose(openForPage(true), mail).getDataString());
	}
}
