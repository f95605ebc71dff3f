/*
 * Queries Google Play Billing for the products listed in InAppV3BillingActivity.SKU_PRODUCT_ID and
 * for the user's purchase history, and hands the results to a caller's Handler as rows of strings.
 * Each query builds its own BillingClient in newClient and starts the connection with a Connected
 * listener. The query itself runs in run, which is called only after setup reports OK. Purchase
 * history takes two asynchronous steps: the history records give the skus, then a sku-details
 * query fills in title, price and description. mContext must be set, by the constructor or
 * getInAppBillingHelper, before any query or image lookup, because newClient and getProductImage
 * read it.
 */
package com.zalnevan;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalnevan.widget.myLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 인앱 상품 목록과 구매 내역 (Google Play Billing)
 * handler 에 what=0, obj=ArrayList<String[]> 로 전달한다. 조회 실패 또는 내역 없음은 what=1.
 */
public class InAppBillingHelper {
	private final String TAG = "InAppBillingHelper";

	private Context mContext;

	public InAppBillingHelper() {
	}

	public InAppBillingHelper(Context context) {
		mContext = context;
	}

	/**
	 * Sets the context on an existing instance and returns it, so a helper made with the
	 * no-argument constructor can be given a context and chained straight into listProduct.
	 */
	public InAppBillingHelper getInAppBillingHelper(Context context) {
		mContext = context;
		return this;
	}

	/* 상품 목록: [sku, price, title, description] */
	public InAppBillingHelper listProduct(final String type, final Handler handler) {
		// Each call gets its own client, so two queries running at once share no connection state.
		final BillingClient client = newClient();
		client.startConnection(new Connected(handler) {
			@Override
			void run() {
				querySkuDetails(client, Arrays.asList(InAppV3BillingActivity.SKU_PRODUCT_ID), type, new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
						ArrayList<String[]> rows = new ArrayList<>();
						for (SkuDetails d : list) {
							rows.add(new String[]{d.getSku(), d.getPrice(), d.getTitle(), d.getDescription()});
						}
						// what is 0 only for an OK response code; on any other code the rows built
						// so far are still sent as obj, with what=1.
						send(handler, billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ? 0 : 1, rows);
					}
				});
			}
		});
		return this;
	}

	/* CKMain 은 listProduct() 뒤에 build() 를 호출한다. 조회는 listProduct() 에서 이미 시작됨 */
	public InAppBillingHelper build() {
		return this;
	}

	/* 구매 내역: [productId, name, price, description, purchase time(ms), type, status] */
	public void listBuyedProduct(final String type, final Handler handler) {
		final BillingClient client = newClient();
		client.startConnection(new Connected(handler) {
			@Override
			void run() {
				client.queryPurchaseHistoryAsync(type, new PurchaseHistoryResponseListener() {
					@Override
					public void onPurchaseHistoryResponse(BillingResult billingResult, final List<PurchaseHistoryRecord> records) {
						// A failed query, a null list and an empty history all produce the same
						// what=1 message with no obj, so the caller cannot tell them apart.
						if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || records == null || records.isEmpty()) {
							send(handler, 1, null);
							return;
						}
						// One record can carry several skus, so they are flattened; a sku bought
						// more than once appears here more than once.
						final ArrayList<String> skus = new ArrayList<>();
						for (PurchaseHistoryRecord record : records) {
							skus.addAll(record.getSkus());
						}
						querySkuDetails(client, skus, type, new SkuDetailsResponseListener() {
							@Override
							public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
								// Details are keyed by sku so each history record can look up its
								// own; duplicate skus in the query collapse to one entry.
								HashMap<String, SkuDetails> details = new HashMap<>();
								for (SkuDetails d : list) {
									details.put(d.getSku(), d);
								}
								ArrayList<String[]> rows = new ArrayList<>();
								for (PurchaseHistoryRecord record : records) {
									for (String sku : record.getSkus()) {
										SkuDetails d = details.get(sku);
										// When the details map has no entry for a sku, the sku
										// itself fills the name column and price and description
										// are empty, so every purchased sku still gives a row; the
										// status column is always "0".
										rows.add(new String[]{sku, d == null ? sku : d.getTitle(), d == null ? "" : d.getPrice(),
												d == null ? "" : d.getDescription(), String.valueOf(record.getPurchaseTime()), type, "0"});
									}
								}
								// Unlike listProduct, this sends what=0 whatever the details
								// query's result code, once the history was non-empty.
								send(handler, 0, rows);
							}
						});
					}
				});
			}
		});
	}

	public Drawable getProductImage(String sku) {
		// Relies on SKU_PRODUCT_IMAGE being index-aligned with SKU_PRODUCT_ID: the sku at position
		// 2 of the id array uses the drawable at position 2 of the image array.
		int seq = getProductSequence(sku);
		if (seq < 0 || mContext == null) {
			return null;
		}
		return mContext.getResources().getDrawable(InAppV3BillingActivity.SKU_PRODUCT_IMAGE[seq], null);
	}

	public int getProductSequence(String productId) {
		// Returns -1 for an id not in SKU_PRODUCT_ID, which getProductImage turns into a null
		// drawable.
		return Arrays.asList(InAppV3BillingActivity.SKU_PRODUCT_ID).indexOf(productId);
	}

	private BillingClient newClient() {
		// 이 helper 는 구매하지 않는다. 구매는 InAppV3BillingActivity 에서
		return BillingClient.newBuilder(mContext).setListener(new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
				myLog.d(TAG, "*** onPurchasesUpdated: " + billingResult.getResponseCode());
			}
		}).enablePendingPurchases().build();
	}

	private void querySkuDetails(BillingClient client, List<String> skus, String type, SkuDetailsResponseListener l) {
		client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build(), l);
	}

	private void send(Handler handler, int what, Object obj) {
		// sendToTarget posts to the handler's thread, so callers get results there and not on the
		// billing callback's thread.
		Message.obtain(handler, what, obj).sendToTarget();
	}

	/* 연결되면 run(), 실패하면 handler 에 what=1 */
	private abstract class Connected implements BillingClientStateListener {
		private final Handler handler;

		Connected(Handler handler) {
			this.handler = handler;
		}

		abstract void run();

		@Override
		public void onBillingSetupFinished(BillingResult billingResult) {
			myLog.d(TAG, "*** onBillingSetupFinished: " + billingResult.getResponseCode());
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				run();
			} else {
				send(handler, 1, null);
			}
		}

		@Override
		public void onBillingServiceDisconnected() {
			// A disconnect only logs: a query already in flight gets no what=1 message from here,
			// and no reconnection is tried.
			myLog.d(TAG, "*** onBillingServiceDisconnected");
		}
	}
}
