/*
 * Robolectric tests for the billing and purchase-history activities against the stub vendor server
 * and a BillingClient whose static testPaysNextFlow flag decides whether the next purchase flow
 * pays. Each test restarts the stub and clears that flag, then starts the activity with the intent
 * the main screen uses and clicks its buttons. Helpers read the shown alert's message, collect
 * TextView texts by id, and decode the '#'-separated fields the app sent to a vendor path from the
 * server's record. Point totals are read back from the stub per account.
 */
package com.zalnevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() {
		// Stops and starts the stub so each test begins with a freshly started server.
		VendorServer.stop();
		VendorServer.start();
		// Unpaid by default: a buy click without setting the flag ends as a cancelled flow.
		BillingClient.testPaysNextFlow = false;
	}

	static void waitFor(BooleanSupplier c) throws InterruptedException {
		// At most 200 polls of 25 ms real sleep, about 5 s; idle() runs the tasks due now without
		// moving the looper clock.
		for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(c.getAsBoolean());
	}

	/** started as CKMain.buyNow starts it */
	private InAppV3BillingActivity billing(String sku) {
		Intent intent = new Intent(app, InAppV3BillingActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The messenger's handler ignores what it receives; it only satisfies the extra the
		// activity reads.
		intent.putExtra("messenger", new Messenger(new Handler(Looper.getMainLooper())));
		intent.putExtra("sku", sku);
		InAppV3BillingActivity a = Robolectric.buildActivity(InAppV3BillingActivity.class, intent).setup().get();
		// Runs work the activity posted while starting, such as filling in the product views.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static List<String> texts(View v, int id) {
		// Depth-first, in child order, so rows come out in the order they are laid out.
		List<String> out = new ArrayList<String>();
		if (v.getId() == id && v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i), id));
		return out;
	}

	static String alert() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null when there is no dialog or it is hidden; otherwise the custom alert's message text.
		return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(R.id.custom_alert_message)).getText().toString();
	}

	/** the '#' fields the app sent to a vendor path (its decrypted enc is their Base64), null if not sent */
	static String[] sent(String path) {
		// Locked on the record list because the stub server adds to it from its own threads.
		synchronized (VendorServer.record) {
			for (Map<String, String> r : VendorServer.record)
				if (path.equals(r.get("path")))
					return new String(Base64.getMimeDecoder().decode(r.get("dec").trim()), StandardCharsets.UTF_8).split("#", -1);
		}
		// Only the first record for a path is decoded; null means the app never called it.
		return null;
	}

	private String user() {
		return Common.getAccountEmailAddress(app);
	}

	@Test
	public void oneSkuShowsProductAndUnpaidBuyCreditsNothingAndRegistersFailure() throws Exception {
		InAppV3BillingActivity a = billing("trans_21");
		// Product name and price for trans_21 as the activity formats them.
		assertEquals("21,000 Point", ((TextView) a.findViewById(R.id.inapp_product_name)).getText().toString());
		assertEquals("₩2,000", ((TextView) a.findViewById(R.id.inapp_product_price)).getText().toString());

		a.findViewById(R.id.inapp_product_buy).performClick();
		// The unpaid flow ends with a call to the failure path.
		waitFor(() -> sent("/registFailOrderData.php") != null);
		String[] f = sent("/registFailOrderData.php");
		// The failure fields are the account, fail and the billing response code.
		assertEquals(user(), f[0]);
		assertEquals("fail", f[1]);
		assertEquals(String.valueOf(BillingClient.BillingResponseCode.USER_CANCELED), f[2]);
		// The alert message starts with [1].
		assertTrue(alert().startsWith("[1] "));
		assertEquals(null, sent("/registTranslatePoint.php"));
		// Nothing is registered or credited for an unpaid flow.
		assertEquals(0, VendorServer.points(user()));
	}

	@Test
	public void paidPurchaseIsRegisteredConsumedAndConfirmed() throws Exception {
		InAppV3BillingActivity a = billing("trans_21");
		// This flow pays, so the purchase is registered on the server.
		BillingClient.testPaysNextFlow = true;
		a.findViewById(R.id.inapp_product_buy).performClick();
		// 21000 points for trans_21.
		waitFor(() -> VendorServer.points(user()) == 21000);
		String[] f = sent("/registTranslatePoint.php");
		// Fields 1 to 4: action add, price 2000, points 21000 and the sku.
		assertEquals("add#2000#21000#trans_21", f[1] + "#" + f[2] + "#" + f[3] + "#" + f[4]);
		// Field 6 holds the order id, which starts with GPA.
		assertTrue(f[6].startsWith("GPA."));
		assertEquals(app.getString(R.string.inapp_product_buy_complete, "21,000", "21,000 Point;(번역 키보드)"), alert());

		// consumed: the same product can be bought again
		BillingClient.testPaysNextFlow = true;
		// The second paid flow succeeds only if the first purchase was consumed.
		a.findViewById(R.id.inapp_product_buy).performClick();
		// 42000 = 2 * 21000, one credit per paid flow.
		waitFor(() -> VendorServer.points(user()) == 42000);

		ViewGroup buttons = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_buttons);
		// The first alert button finishes the activity.
		buttons.getChildAt(0).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void withoutKnownSkuListsEveryProduct() {
		// An empty sku matches no product, so the activity lists all of them.
		Activity a = billing("");
		List<String> names = texts(a.getWindow().getDecorView(), R.id.inapp_product_name);
		// Five product rows, the smallest first and the largest last.
		assertEquals(5, names.size());
		assertEquals("10,000 Point", names.get(0));
		assertEquals("60,000 Point", names.get(4));
	}

	/** started as CKMain.openPointbook starts it */
	private Activity history() {
		Intent intent = new Intent(app, InAppHistoryActivity.class);
		// NEW_TASK with CLEAR_TASK, as the main screen starts it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		Activity a = Robolectric.buildActivity(InAppHistoryActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	public void historyShowsNoPurchaseAlertThenTheTestsPurchase() throws Exception {
		Activity none = history();
		// No purchase yet: the history opens on an alert.
		assertEquals(app.getString(R.string.inapp_no_have_buy_products), alert());
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_buttons)).getChildAt(0).performClick();
		// The alert's first button closes the history.
		assertTrue(none.isFinishing());

		// A paid 10,000-point purchase gives the history a row.
		InAppV3BillingActivity buy = billing("trans_10");
		BillingClient.testPaysNextFlow = true;
		buy.findViewById(R.id.inapp_product_buy).performClick();
		waitFor(() -> VendorServer.points(user()) == 10000);

		// A new history activity; row 0 of purchase_body is the purchase just made.
		View row = ((ViewGroup) history().findViewById(R.id.purchase_body)).getChildAt(0);
		assertEquals("10,000 Point", texts(row, R.id.inapp_product_list_name).get(0));
		assertEquals("₩1,000", texts(row, R.id.inapp_product_list_price).get(0));
		// The date column is filled and its status is the first status text.
		assertFalse(texts(row, R.id.inapp_product_list_date).get(0).isEmpty());
		assertEquals(app.getString(R.string.inapp_buyed_status_item1), texts(row, R.id.inapp_product_list_status).get(0));
	}
}
