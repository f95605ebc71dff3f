/*
 * Tests the ADView activity under Robolectric, launched with QUERY and KID extras and the flags a
 * notification uses. Assertions go through the ShadowWebView of the static ADView.mWebView. They
 * cover the URL loaded for a notification link or a search word, the toolbar buttons, intent:
 * links and the geolocation prompt, the video poster, downloads through DownloadManager and inside
 * the app, and the result of a share pick. ShadowWebIconDatabase is configured because
 * ADView.onCreate asks WebIconDatabase for its instance. waitFor is NetworkTest's helper.
 */
package com.zalnevan.webview;

import static com.zalnevan.network.NetworkTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;

import com.zalnevan.Common;
import com.zalnevan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.server.VendorServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class ADViewTest {
	private final Application app = RuntimeEnvironment.getApplication();

	// as FunNotification starts it
	private ADView launch(String query, long kid) {
		// setup() below runs create, start and resume, so the query has already been loaded when
		// launch returns.
		Intent i = new Intent(app, ADView.class).putExtra("QUERY", query).putExtra("KID", kid).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return Robolectric.buildActivity(ADView.class, i).setup().get();
	}

	private static ShadowWebView web() {
		// mWebView is static, so this always reads the web view of the most recently created
		// ADView.
		return shadowOf(ADView.mWebView);
	}

	@Test
	public void aNotificationsUrlIsLoadedKeptForSharingAndItsNotificationCanceled() {
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// Notification 7 matches the KID extra passed to launch, and ADView cancels the
		// notification with that id.
		nm.notify(7, new Notification.Builder(app).setSmallIcon(R.drawable.icon).build());
		String mission = app.getString(R.string.rpad_httpdomain) + "/m/?enc=ab&mission=7";
		launch(mission, 7);
		// A link on the rpad_httpdomain domain is loaded as given, saved under MISSION_SHARE_URL
		// for sharing, and shown without the banner.
		assertEquals(mission, web().getLastLoadedUrl());
		assertEquals(mission, Common.getSharedPreferencesString(ADView.MISSION_SHARE_URL, app));
		assertNull(shadowOf(nm).getNotification(7));
		assertFalse(ADView.getShowBanner());
	}

	@Test
	public void aWordIsSearchedWithTheEngineOfTheSearchKey() {
		// With the search key "-992", a plain word becomes a search URL for that engine. The
		// asserted URL carries the word unencoded.
		Common.saveSharedPreferences(Common.SearchKEYTEXT, true, "-992", app);
		launch("번역", 0);
		assertEquals("https://search.naver.com/search.naver?query=번역", web().getLastLoadedUrl());
	}

	@Test
	public void theButtonsAct() {
		ADView a = launch("https://example.com/a", 0);
		// Two history entries give back somewhere to go. Back then forward leaves exactly one
		// goBack call, and reload loads the current entry, "/next".
		web().pushEntryToHistory("https://example.com/a");
		web().pushEntryToHistory("https://example.com/next"); // a followed link
		a.findViewById(R.id.ad_result_back).performClick();
		a.findViewById(R.id.ad_result_forward).performClick();
		assertEquals(1, web().getGoBackInvocations());
		a.findViewById(R.id.ad_result_reload).performClick();
		assertEquals("https://example.com/next", web().getLastLoadedUrl());
		// Share shows a dialog. Reopen starts an activity with the current URL as its data, sets
		// Common.isSharedUrl and finishes. Finish then empties SAVE_QUERY.
		a.findViewById(R.id.ad_result_share).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		a.findViewById(R.id.ad_result_reopen).performClick();
		assertEquals("https://example.com/next", shadowOf(a).getNextStartedActivity().getDataString());
		assertTrue(Common.isSharedUrl && a.isFinishing());
		a.findViewById(R.id.ad_result_finish).performClick();
		assertEquals("", Common.getSharedPreferencesString(ADView.SAVE_QUERY, app));
	}

	/**
	 * Clicks the button at the given index in the custom alert's button row. These tests treat
	 * index 0 as allow and index 1 as refuse.
	 */
	private static void press(Dialog d, int button) {
		((ViewGroup) d.findViewById(R.id.custom_alert_buttons)).getChildAt(button).performClick();
	}

	@Test
	public void aPagesIntentLinkOpensABrowsableActivityAndTheLocationIsAskedFor() {
		ADView a = launch("https://example.com/a", 0);
		// An intent: URL is handled, not loaded (true is returned). It is parsed into an intent
		// with the given package and the BROWSABLE category, and no explicit component.
		assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(ADView.mWebView,
				"intent://scan/#Intent;scheme=zxing;package=com.google.zxing.client.android;end"));
		Intent link = shadowOf(a).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android", link.getPackage());
		assertTrue(link.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertNull(link.getComponent());
		// A one-element array so the lambda can record the answer. It stays null until a dialog
		// button is pressed, which proves the prompt waits for the user.
		Boolean[] allowed = new Boolean[1];
		GeolocationPermissions.Callback asked = (origin, allow, retain) -> allowed[0] = allow;
		web().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://map.example.com/", asked);
		assertNull(allowed[0]);
		press(ShadowDialog.getLatestDialog(), 1);
		assertFalse(allowed[0]);
		web().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://map.example.com/", asked);
		press(ShadowDialog.getLatestDialog(), 0);
		assertTrue(allowed[0]);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the poster for real
	public void aVideoShowsThePosterUntilItPlays() {
		launch("https://example.com/video", 0);
		assertTrue(web().getWebChromeClient().getDefaultVideoPoster().getWidth() > 0);
	}

	@Test
	public void aPagesDownloadIsNamedByItsServerOrAddressAndAMediaFileWithoutPlayerIsLeft() {
		launch("https://example.com/a", 0);
		DownloadListener page = web().getDownloadListener();
		// The first name comes from a quoted filename followed by another parameter. In the
		// second, the filename contains a slash and only its last segment is kept. The third has
		// no disposition and a URL without a file name, so it falls back to "downloadfile" with
		// the extension for its MIME type.
		page.onDownloadStart("https://example.com/get?id=1", "UA", "attachment; filename=\"report.pdf\"; size=1234", "application/pdf", 1234);
		page.onDownloadStart("https://example.com/get?id=2", "UA", "attachment; filename=2024/report.pdf", "application/pdf", 1234);
		page.onDownloadStart("https://example.com/", "UA", "", "application/pdf", 1234);
		DownloadManager dm = app.getSystemService(DownloadManager.class);
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		String[] names = { "report.pdf", "report.pdf", "downloadfile.pdf" };
		for (int i = 0; i < names.length; i++) {
			DownloadManager.Request r = shadowOf(dm).getRequest(i);
			assertEquals(names[i], shadowOf(r).getTitle());
			assertEquals("application/pdf", shadowOf(r).getMimeType());
			// Each request goes to the public Downloads directory under its file name, with the
			// title and MIME type set to match.
			assertEquals(Uri.fromFile(new File(downloads, names[i])), shadowOf(r).getDestination());
		}
		// With activity checking on, starting an intent that nothing resolves fails, and no app
		// here plays audio/mpeg. Pressing button 1 on the dialog that follows must close it.
		shadowOf(app).checkActivities(true);
		page.onDownloadStart("https://example.com/song.mp3", "UA", "", "audio/mpeg", 1234);
		press(ShadowDialog.getLatestDialog(), 1);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aFileDownloadedInTheAppIsOfferedToShareWithOrWithoutItsLength() throws Exception {
		VendorServer.start();
		byte[] text = "약관 전문".getBytes(StandardCharsets.UTF_8);
		VendorServer.add("/stream.txt", r -> {
			// Length 0 in sendResponseHeaders makes HttpServer send a chunked body, so the
			// download has no content length.
			r.ex.sendResponseHeaders(200, 0); // chunked: no content length
			try (OutputStream os = r.ex.getResponseBody()) { os.write(text); }
		});
		launch("https://example.com/a", 0);
		List<Runnable> tasks = new ArrayList<Runnable>();
		// AsyncTask work is captured, not run. Each download then runs on its own thread only
		// after the looper has drawn the progress dialog.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		String[] paths = { "/terms/cep_term.txt", "/stream.txt" };
		for (String path : paths) {
			String name = path.substring(path.lastIndexOf('/') + 1);
			ADView.myDownloadFromUrl(app.getString(R.string.url_domain) + path, name, "text/plain", "Downloading..");
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the dialog is drawn, then the download runs
			new Thread(tasks.remove(0)).start();
			waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
			// The started activity is a chooser. Its EXTRA_INTENT carries the downloaded file as
			// an EXTRA_STREAM file: URI, whose bytes must equal the served ones.
			Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
			assertEquals("file", file.getScheme());
			byte[] expected = path.equals("/stream.txt") ? text : Files.readAllBytes(new File(VendorServer.DATA, path).toPath());
			assertArrayEquals(expected, Files.readAllBytes(new File(file.getPath()).toPath()));
			// The progress dialog must close before the next download opens a new one, which keeps
			// the isShowing check above meaningful.
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		}
		VendorServer.stop();
	}

	@Test
	public void aShareResultWithoutAFilePathIsLeft() {
		ADView a = launch("https://example.com/a", 0);
		Uri picked = Uri.parse("content://media/external/file/7");
		// A cursor with only an _id column, served for the "media" authority, so the picked item
		// resolves to no file path.
		MatrixCursor noPath = new MatrixCursor(new String[] { "_id" });
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return noPath; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		// The first result carries no data and the second carries a content URI with no path.
		// Either way nothing is started, and the cursor that was read gets closed.
		a.onActivityResult(1, Activity.RESULT_OK, new Intent());
		a.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
		assertTrue(noPath.isClosed());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
