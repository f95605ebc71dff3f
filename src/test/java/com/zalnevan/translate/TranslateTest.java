/*
 * Tests the translation feature under Robolectric against local HTTP servers that setUp starts.
 * Each test sets the engine, the source and target languages and a point balance in shared
 * preferences, then calls Translate.runTask with a Handler and waits for the reply message it
 * posts. waitFor advances both the main looper and real time, so background network work and
 * main-thread callbacks can both finish. Point tests check that a translation charges the local
 * balance, reports usage to PointRoutes.usage and stays in step with VendorServer. Other tests
 * cover the all-engines chooser, each engine's language list, the language picker, the Microsoft
 * token fetch and clearTask.
 */
package com.zalnevan.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalnevan.Common;
import com.zalnevan.R;
import com.zalnevan.network.SecureNetworkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.server.PointRoutes;
import stubs.server.TranslateServer;
import stubs.server.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class TranslateTest {
	/**
	 * Robolectric's application for this test, which every preference read and write goes through.
	 */
	private Application ctx;
	/**
	 * Copies of the messages the translation sends back. Message.obtain(msg) is needed because the
	 * looper recycles the original after handleMessage returns, which would empty its data before
	 * the test reads it.
	 */
	private final List<Message> replies = new ArrayList<Message>();
	private Handler handler;

	@Before
	public void setUp() {
		// Stop comes before start, so each test gets a newly started VendorServer whatever an
		// earlier test left running.
		VendorServer.stop();
		VendorServer.start();
		TranslateServer.start();
		ctx = RuntimeEnvironment.getApplication();
		// The callback returns the result of replies.add, which is true, so every message counts
		// as handled and none reaches a default handleMessage.
		handler = new Handler(Looper.getMainLooper(), msg -> replies.add(Message.obtain(msg)));
		// The default pair is en to ko, so the servers answer "hello" with "[ko] hello", as the
		// tests assert.
		Common.saveSharedPreferences(Translate.TranslateSource, true, "en", ctx);
		Common.saveSharedPreferences(Translate.TranslateTarget, true, "ko", ctx);
	}

	/**
	 * Polls up to 500 times. Each round idles the main looper by 20 ms of clock time and then
	 * sleeps 20 ms of real time, so the condition has about 10 seconds of both. The sleep lets
	 * other threads run, and the idle runs what they post to the main thread. If the condition
	 * still fails after the last round, assertTrue fails the test.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * The account address that the servers key balances and usage records by, as the assertions on
	 * VendorServer.points and usage[0] show.
	 */
	private String user() {
		return Common.getAccountEmailAddress(ctx);
	}

	private void storeBalance(int point) throws Exception {
		// Writes the balance in the encoded form that Translate.getPoint reads back. For example,
		// storing 100 lets the Google test see 95 after one charge of 5.
		Common.saveSharedPreferences(UpdateTransPointTask.MY_TRANSLATE_POINT, true, SecureNetworkUtil.getEncString(9, String.valueOf(point)), ctx);
	}

	/** the purchase registration InAppV3BillingActivity.addPointToServer sends */
	private void registerPurchase(String orderId) {
		RegistUseTranslate reg = new RegistUseTranslate(ctx);
		// Registers an order for "trans_10" worth 10000 points, the amount the purchase tests wait
		// for on the server. The purchase token is derived from the order id.
		reg.createParams("trans_10", 1200, 10000, orderId, "token-" + orderId);
		// RegistUseTranslate is a Runnable posted to the main looper, so it runs only when a later
		// waitFor idles that looper.
		new Handler(Looper.getMainLooper()).post(reg);
	}

	/**
	 * Sets the engine, clears earlier replies, runs one task and returns the "result" string of
	 * the first reply. Callers then read replies.get(0) for its what code.
	 */
	private String translate(int engine, String text, int type) throws InterruptedException {
		Common.saveSharedPreferences(Translate.TranslateEngine, engine, ctx);
		replies.clear();
		new Translate().runTask(ctx, text, type, handler);
		waitFor(() -> !replies.isEmpty());
		return replies.get(0).getData().getString("result");
	}

	@Test
	public void typedTextWithGoogleUsesStoredBalance() throws Exception {
		storeBalance(100);
		assertEquals("[ko] hello", translate(Translate.TRANSLATE_ENGINE_GOOGLE, "hello", Translate.TRANSLATE_ISTRANS));
		// A what of 0 marks a successful translation, and 2 marks a refusal for lack of points, as
		// the zero-points test shows.
		assertEquals(0, replies.get(0).what);
		assertEquals(95, new Translate().getPoint(ctx));
		// Usage is reported in the background, so it is awaited. In the record, index 0 holds the
		// user, index 1 the engine code ("1" here and "2" for the Naver test), and index 5 matches
		// the 5 points deducted.
		waitFor(() -> PointRoutes.usage.size() == 1);
		String[] use = PointRoutes.usage.get(0);
		assertEquals(user(), use[0]);
		assertEquals("1", use[1]);
		assertEquals("5", use[5]);
	}

	@Test
	public void typedTextWithNaverAfterPurchase() throws Exception {
		// The purchase first credits the server with 10000 points. UpdateTransPointTask then
		// copies that balance into the local preference, which getPoint reads.
		registerPurchase("GPA.1");
		waitFor(() -> VendorServer.points(user()) == 10000);
		new UpdateTransPointTask(ctx, null).execute();
		waitFor(() -> new Translate().getPoint(ctx) == 10000);

		// With source "auto", the text's language is detected. The reply still carries the target
		// code, as in "[en] 안녕하세요".
		Common.saveSharedPreferences(Translate.TranslateSource, true, "auto", ctx);
		Common.saveSharedPreferences(Translate.TranslateTarget, true, "en", ctx);
		assertEquals("[en] 안녕하세요", translate(Translate.TRANSLATE_ENGINE_NAVER, "안녕하세요", Translate.TRANSLATE_ISTRANS));
		assertEquals(9995, new Translate().getPoint(ctx));
		// The charge is mirrored on the server, which drops from 10000 to 9995, the same 5 points
		// as locally.
		waitFor(() -> VendorServer.points(user()) == 9995);
		assertEquals("2", PointRoutes.usage.get(0)[1]);
	}

	@Test
	public void zeroPointsRefusesTranslation() throws Exception {
		// No balance was stored, so getPoint gives 0 and the task refuses. The refusal is a what
		// of 2, with the trans_enough_point message formatted with "0" as its result.
		String result = translate(Translate.TRANSLATE_ENGINE_NAVER, "hello", Translate.TRANSLATE_ISTRANS);
		assertEquals(2, replies.get(0).what);
		assertEquals(ctx.getString(R.string.trans_enough_point, "0"), result);
	}

	@Test
	public void allEnginesChooserReturnsTappedRow() throws Exception {
		storeBalance(100);
		Common.saveSharedPreferences(Translate.TranslateEngine, Translate.TRANSLATE_ENGINE_ALL, ctx);
		// With TRANSLATE_ENGINE_ALL, runTask starts AllTranslator and sends no reply yet. The test
		// builds that activity from the intent that was actually started.
		new Translate().runTask(ctx, "hello", Translate.TRANSLATE_ISTRANS, handler);
		Intent intent = shadowOf(ctx).getNextStartedActivity();
		assertEquals(AllTranslator.class.getName(), intent.getComponent().getClassName());
		AllTranslator activity = Robolectric.buildActivity(AllTranslator.class, intent).setup().get();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ViewGroup rows = dialog.findViewById(R.id.trans_result_layout);
		// The result dialog has four rows. Row 0 holds the Google result and row 1 the Naver
		// result. Row 2 stays GONE, and row 3 turns GONE once the results are in, so the wait
		// covers both texts and that row.
		assertEquals(4, rows.getChildCount());
		TextView naver = rows.getChildAt(1).findViewById(R.id.trans_result_mesg);
		TextView google = rows.getChildAt(0).findViewById(R.id.trans_result_mesg);
		waitFor(() -> google.getText().length() > 0 && naver.getText().length() > 0 && rows.getChildAt(3).getVisibility() == View.GONE);
		assertEquals("[ko] hello", google.getText().toString());
		assertEquals(View.GONE, rows.getChildAt(2).getVisibility());

		// Tapping a row's text delivers that text to the caller's handler as "result" and finishes
		// the chooser.
		naver.performClick();
		waitFor(() -> !replies.isEmpty());
		assertEquals("[ko] hello", replies.get(0).getData().getString("result"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void languageListOfEachEngine() throws Exception {
		storeBalance(100);
		String auto = "auto:" + ctx.getString(R.string.trans_auto_text) + "|";
		// Engines 0 to 2 each return a "code:name|" list that begins with the auto entry. Only
		// engines 0 and 1 list Afrikaans, and only engine 2 lists "zh-TW".
		for (int engine = 0; engine <= 2; engine++) {
			String list = translate(engine, "", Translate.TRANSLATE_GETLANG);
			assertTrue(list, list.startsWith(auto) && list.contains("|ko:Korean"));
			assertEquals(engine < 2, list.contains("|af:Afrikaans"));
			assertEquals(engine == 2, list.contains("|zh-TW:Chinese (Taiwan)"));
		}
	}

	@Test
	public void langSelectSavesBothPrefs() throws Exception {
		storeBalance(100);
		Common.saveSharedPreferences(Translate.TranslateEngine, Translate.TRANSLATE_ENGINE_NAVER, ctx);
		// The "key" and "desc" extras name the two preferences where the chosen language's code
		// and display name are saved.
		Intent intent = new Intent(ctx, LangSelectActivity.class).putExtra("key", "TransTar").putExtra("desc", "TransTarText");
		LangSelectActivity activity = Robolectric.buildActivity(LangSelectActivity.class, intent).setup().get();
		waitFor(() -> activity.getListAdapter() != null);
		ListView list = activity.getListView();
		int pos = 0;
		// A linear search for "ja" in the adapter. If the list had no such code, getItem would run
		// past the end and throw.
		while (!"ja".equals(((LangData) list.getAdapter().getItem(pos)).getLangCode()))
			pos++;
		// Selecting the row scrolls it into view. Idling then lets layout give it a child view,
		// and the child's index is the adapter position minus the first visible position.
		list.setSelection(pos);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
		activity.findViewById(R.id.langlist_savebtn).performClick();
		assertEquals("ja", Common.getSharedPreferencesString("TransTar", ctx));
		assertEquals("Japanese", Common.getSharedPreferencesString("TransTarText", ctx));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pointSyncBringsRegisteredPurchasesOnly() throws Exception {
		registerPurchase("GPA.7");
		registerPurchase("GPA.7"); // the same order again credits nothing
		// The server saw both registrations of the same order. After the sync, the local balance
		// is still a single credit of 10000.
		waitFor(() -> VendorServer.count("/registTranslatePoint.php") == 2);
		// This handler stores the message uncopied, because the test only checks that some message
		// arrived.
		Handler done = new Handler(Looper.getMainLooper(), msg -> replies.add(msg));
		new UpdateTransPointTask(ctx, done).execute();
		waitFor(() -> !replies.isEmpty());
		assertEquals(10000, new Translate().getPoint(ctx));
		// The read's default is 1, so reading 0 proves the sync wrote 0 to UPDATE_TRANSLATE_POINT.
		assertEquals(0, Common.getSharedPreferencesInt(UpdateTransPointTask.UPDATE_TRANSLATE_POINT, ctx, 1));
	}

	@Test
	public void microsoftTokenIsBodyOrEmpty() throws Exception {
		// Port 0 picks a free port. The handler echoes the query string as the body, with status
		// 200 only for the /token path and 401 for any other path.
		HttpServer token = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		token.createContext("/", ex -> {
			byte[] body = ("token:" + ex.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/token") ? 200 : 401, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		token.start();
		try {
			String base = "http://127.0.0.1:" + token.getAddress().getPort();
			// The fourth argument goes out as the Subscription-Key query parameter, and on 200 the
			// body is returned as the token. On 401, the next line expects an empty string.
			assertEquals("token:Subscription-Key=s3", MicrosoftAccessToken.getAccessToken(base + "/token", "t", "c", "s3"));
			assertEquals("", MicrosoftAccessToken.getAccessToken(base + "/denied", "t", "c", "s3"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			token.stop(0);
		}
	}

	@Test
	public void clearTaskCancelsRunningTranslationOnlyAndNextOneAnswers() throws Exception {
		storeBalance(100);
		Common.saveSharedPreferences(Translate.TranslateEngine, Translate.TRANSLATE_ENGINE_GOOGLE, ctx);
		Translate translate = new Translate();
		translate.runTask(ctx, "hello", Translate.TRANSLATE_ISTRANS, handler);
		// clearTask comes between the two runs, so the first reply must belong to "bye": the
		// cancelled "hello" task never answers ahead of it.
		translate.clearTask();
		translate.runTask(ctx, "bye", Translate.TRANSLATE_ISTRANS, handler);
		waitFor(() -> !replies.isEmpty());
		assertEquals("[ko] bye", replies.get(0).getData().getString("result"));
	}
}
