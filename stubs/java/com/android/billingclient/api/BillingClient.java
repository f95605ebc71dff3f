// Stand-in for Google Play Billing Library's BillingClient (4.x API); there is no Play Store here.
// It connects, describes the SKUs asked for from a small catalogue of its own and answers every billing
// flow unpaid (USER_CANCELED). A purchase exists only when a test has paid for the next flow itself
// (testPaysNextFlow); it then comes back through the PurchasesUpdatedListener as a real one does and is
// kept, per application, in the purchase history and as owned until it is consumed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class BillingClient {
	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int DEVELOPER_ERROR = 5;
		public static final int ITEM_ALREADY_OWNED = 7;
		public static final int ITEM_NOT_OWNED = 8;
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";
	}

	/** Test hook: the next billing flow is paid, by the test itself. Nothing else ever pays. */
	public static boolean testPaysNextFlow;

	/** sku, price, title, description */
	private static final String[][] CATALOGUE = {
			{"trans_10", "₩1,000", "10,000 Point;(번역 키보드)", "번역 포인트 10,000"},
			{"trans_21", "₩2,000", "21,000 Point;(번역 키보드)", "번역 포인트 21,000"},
			{"trans_33", "₩3,000", "33,000 Point;(번역 키보드)", "번역 포인트 33,000"},
			{"trans_46", "₩4,000", "46,000 Point;(번역 키보드)", "번역 포인트 46,000"},
			{"trans_60", "₩5,000", "60,000 Point;(번역 키보드)", "번역 포인트 60,000"}};

	/** What Play keeps for one application (account): its history and its purchases not yet consumed. */
	private static class Store {
		final List<PurchaseHistoryRecord> history = new ArrayList<PurchaseHistoryRecord>();
		final Map<String, Purchase> owned = new HashMap<String, Purchase>();
	}

	private static final Map<Context, Store> stores = new WeakHashMap<Context, Store>();

	private final Store store;
	private final PurchasesUpdatedListener listener;

	private BillingClient(Context context, PurchasesUpdatedListener listener) {
		synchronized (stores) {
			Context app = context.getApplicationContext();
			Store s = stores.get(app);
			if (s == null)
				stores.put(app, s = new Store());
			store = s;
		}
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	public static class Builder {
		private final Context context;
		private PurchasesUpdatedListener listener;

		Builder(Context context) {
			this.context = context;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			if (listener == null)
				throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
			return new BillingClient(context, listener);
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static BillingResult result(int code, String message) {
		return new BillingResult(code, message);
	}

	public void startConnection(final BillingClientStateListener l) {
		post(() -> l.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener l) {
		final List<SkuDetails> list = new ArrayList<SkuDetails>();
		for (String[] p : CATALOGUE)
			if (SkuType.INAPP.equals(params.type) && params.skus.contains(p[0]))
				list.add(new SkuDetails(p[0], p[1], p[2], p[3]));
		post(() -> l.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), list));
	}

	public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener l) {
		if (!SkuType.INAPP.equals(skuType)) {
			post(() -> l.onPurchaseHistoryResponse(result(BillingResponseCode.DEVELOPER_ERROR, "Please provide a valid SKU type."), null));
			return;
		}
		final List<PurchaseHistoryRecord> list;
		synchronized (store) {
			list = new ArrayList<PurchaseHistoryRecord>(store.history);
		}
		Collections.reverse(list); // newest first
		post(() -> l.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), list));
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		String sku = params.skuDetails.getSku();
		final BillingResult answer;
		final List<Purchase> purchases;
		synchronized (store) {
			if (store.owned.containsKey(sku)) {
				answer = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
				purchases = null;
			} else if (!testPaysNextFlow) {
				answer = result(BillingResponseCode.USER_CANCELED, "No payment made (Google Play stand-in).");
				purchases = null;
			} else {
				testPaysNextFlow = false;
				int n = store.history.size() + 1;
				Purchase p = new Purchase(sku, "GPA.0000-0000-0000-" + n, sku + ".token." + n + "." + System.nanoTime());
				store.owned.put(sku, p);
				store.history.add(new PurchaseHistoryRecord(p, System.currentTimeMillis()));
				answer = result(BillingResponseCode.OK, "");
				purchases = Collections.singletonList(p);
			}
		}
		post(() -> listener.onPurchasesUpdated(answer, purchases));
		return result(BillingResponseCode.OK, "");
	}

	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener l) {
		boolean found = false;
		synchronized (store) {
			for (Map.Entry<String, Purchase> e : store.owned.entrySet()) {
				if (e.getValue().getPurchaseToken().equals(params.purchaseToken)) {
					store.owned.remove(e.getKey());
					found = true;
					break;
				}
			}
		}
		final BillingResult r = found ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
		post(() -> l.onConsumeResponse(r, params.purchaseToken));
	}
}
