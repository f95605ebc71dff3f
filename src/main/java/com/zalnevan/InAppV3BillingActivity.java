/*
 * Runs a dimmed in-app purchase screen on the Play Billing client. When the connection is ready,
 * it starts a purchase-history query and a product-details query for the five ids in
 * SKU_PRODUCT_ID. The details callback calls showProducts. That shows one product card if the
 * intent's "sku" extra is a known id, or else one row per product not found in the history. A buy
 * tap launches the billing flow with the cached SkuDetails. The result comes back through
 * onPurchasesUpdated, which reports each purchase to the server, consumes it and shows a summary
 * dialog. A 10-second timer shows a timeout dialog and finishes the activity unless showProducts
 * cancels it first.
 */
package com.zalnevan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalnevan.translate.RegistUseTranslate;
import com.zalnevan.widget.CustomAlertDialog;
import com.zalnevan.widget.myLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements both billing listeners so that purchase updates and consume results are delivered
 * back to this activity.
 */
public class InAppV3BillingActivity extends Activity implements PurchasesUpdatedListener, ConsumeResponseListener {
	final String TAG = InAppV3BillingActivity.class.getSimpleName();

	/**
	 * Built in onCreate with this activity as the purchase listener; the queries run only after
	 * its connection reports OK.
	 */
	private BillingClient billingClient;
	public static final boolean isNotHideProducts = true;

	/**
	 * Set to true only when the single-product card is shown; buyResult passes it to alert so that
	 * closing the dialog also finishes the activity.
	 */
	boolean isOnce = false;
	String lastMessage = null;
	/**
	 * Taken from the intent's "messenger" extra; onDestroy sends it a message if it is present.
	 */
	Messenger messenger;

	public final static String SKU_TYPE = BillingClient.SkuType.INAPP;
	/**
	 * Taken from the intent's "sku" extra; a value found in SKU_PRODUCT_ID selects the
	 * single-product card, and anything else selects the list.
	 */
	String paramSku = null;
	int TIMEOUT = 10000;		// 결재 리스트 타임아웃 감지 시간 (단위:msec)
	Handler timeoutHandler;		// 결재 리스트 타임아웃 감지 시간

	// http://play.google.com/store/apps -> Detail -> Services & APIs -> Base64 Public Key
	String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	/* 개발자 추가 데이터 */
	String playLoad = null;
	/**
	 * Each row is a String[5] of {sku, price, title, description, purchaseToken}; products rows
	 * carry an empty token, and buyedProducts rows carry only sku and token.
	 */
	private ArrayList<String[]> products, buyedProducts;
	Context mContext;

	/* 구입할 상품의 정보를 구입전에 담을 변수 */
	String mTitle;
	/**
	 * Filled only by setRowData from viewItem and read back by buyResult when purchases arrive.
	 */
	int mPrice, mPoint;

	/**
	 * Inflates one list row and wires its buy and cancel buttons; buylist decides whether the
	 * returned view is actually attached.
	 */
	private View addItem(final String sku , String title, String description, String price, final String purchaseToken) {
		LayoutInflater infalInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = (LinearLayout) infalInflater.inflate(
				R.layout.inapp_billing_row, null);
		TextView product_name = (TextView) view.findViewById(R.id.inapp_product_name);
		TextView product_descript = (TextView) view.findViewById(R.id.inapp_product_descript);
		TextView product_price = (TextView) view.findViewById(R.id.inapp_product_price);

		// The price stays 0 when the store string is empty or Common.stripNonDigits leaves nothing
		// to parse.
		int int_price = 0;
		if (!TextUtils.isEmpty(price)) {
			// 스토어 가격 문자열에서 숫자만 사용
			String digits = Common.stripNonDigits(price);
			if (!TextUtils.isEmpty(digits)) {
				int_price = Integer.parseInt(digits);
			}
		}

		// title 에서 ';' 앞부분만 표시
		product_name.setText(getOnlyName(title));
		product_descript.setText(description);
		// "%,d" adds grouping separators for the default locale, so 1200 is shown as "1,200" in an
		// English locale.
		product_price.setText(String.format("%,d", int_price));

		// A final copy is needed so the anonymous listener can capture the parsed price.
		final int price1 = int_price;
		Button.OnClickListener mClickListenerr = new Button.OnClickListener() {
			public void onClick(View v) {

				switch (v.getId()) {
					case R.id.inapp_product_buy:
						buyNow(sku, SKU_TYPE, price1, purchaseToken);
						break;
					case R.id.inapp_product_cancel:
						finish();
						break;
					default:
						break;
				}
			}
		};
		Button cancel = (Button) view.findViewById(R.id.inapp_product_cancel);
		Button buy = (Button) view.findViewById(R.id.inapp_product_buy);
		buy.setOnClickListener(mClickListenerr);
		cancel.setOnClickListener(mClickListenerr);
		view.invalidate();

		return view;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		myLog.e(TAG, "*** onPurchasesUpdated: " + billingResult.getResponseCode() + ": " + billingResult.getDebugMessage());
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
			String message = String.format(Locale.getDefault(), "[%d] %s", billingResult.getResponseCode(), billingResult.getDebugMessage());
			addPointToServerERR(billingResult.getResponseCode(), message, "");
			alert(message, false);
		} else {
			buyResult(purchases);
		}
	}

	@Override
	public void onConsumeResponse(BillingResult billingResult, String s) {
		myLog.e(TAG, "*** onConsumeResponse: " + billingResult.getResponseCode() + ": " + billingResult.getDebugMessage() + " s: " + s);
		// Only failures are reported; an OK consume produces no dialog.
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			String message = String.format(Locale.getDefault(), "[%d] %s", billingResult.getResponseCode(), billingResult.getDebugMessage());
			alert(message, false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
		wl.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wl.dimAmount = 0.7f;
		getWindow().setAttributes(wl);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		setContentView(R.layout.inapp_billing);

		/* For V3 */
		billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
		// The connection is asynchronous, so both queries start only inside
		// onBillingSetupFinished, and only when its code is OK.
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				myLog.e(TAG, "*** onBillingSetupFinished: " + billingResult.toString());
				if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
					getBuyedProducts();
					getProductList();
				} else {
					String message = String.format(Locale.getDefault(), "[%d] %s", billingResult.getResponseCode(), billingResult.getDebugMessage());
					alert(message, false);
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
				myLog.e(TAG, "*** onBillingServiceDisconnected!");
			}
		});

		/* 결재 리스트 타임아웃 감지 시간 */
		timeoutHandler = new Handler();
		// The Handler is created on the UI thread in onCreate, so timeoutThread runs there after
		// TIMEOUT ms unless showProducts removes it first.
		timeoutThread thread = new timeoutThread();
		timeoutHandler.postDelayed(thread, TIMEOUT);

		mContext = getBaseContext();
		if (getIntent() != null) {
			// getExtras() must be non-null here, so the activity expects to be started with
			// extras.
			paramSku = getIntent().getExtras().getString("sku");
			messenger = getIntent().getParcelableExtra("messenger");
		}

		String ime_name = getResources().getString(R.string.ime_name);
		// playLoad holds the app-name string as UTF-8 bytes in Base64.
		try {
			playLoad = Base64.encodeToString(ime_name.getBytes("UTF-8"),
					Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns true only for a non-empty id that exactly matches one entry of SKU_PRODUCT_ID, for
	 * example "trans_21"; "TRANS_21" does not match.
	 */
	private boolean validCheckSKU(String _paramSku) {
		if (TextUtils.isEmpty(_paramSku))
			return false;
		boolean isCheck = false;
		for (String productId : SKU_PRODUCT_ID) {
			if (_paramSku.equals(productId)) {
				isCheck = true;
				break;
			}
		}
		return isCheck;
	}

	private void showProducts() {

		// Passing null removes every pending callback, which cancels the timeout before the
		// products appear.
		if (timeoutHandler != null) {
			timeoutHandler.removeCallbacksAndMessages(null);
		}
		ProgressBar pb = (ProgressBar) findViewById(R.id.billingProgressBar);
		pb.setVisibility(ProgressBar.GONE);

		// A valid sku shows only that product and marks the purchase as one-shot; otherwise the
		// full list is built.
		if (validCheckSKU(paramSku)) {
			isOnce = true;
			viewItem(paramSku);
		} else {
			buylist();
		}
	}

	/**
	 * Keeps the text before the first ';', so "Pack A;extra" becomes "Pack A". A title starting
	 * with ';', or an empty or null title, is returned unchanged.
	 */
	private String getOnlyName(String title) {
		if (!TextUtils.isEmpty(title)) {
			String arr[] = title.split(";", -1);
			if (arr != null) {
				if (!TextUtils.isEmpty(arr[0])) {
					title = arr[0];
				}
			}
		}
		return title;
	}

	/**
	 * Builds the single-product card from the products row whose id equals sku and adds it on top
	 * of the current content.
	 */
	private void viewItem(final String sku) {

		LayoutInflater infalInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = (LinearLayout) infalInflater.inflate(
				R.layout.inapp_billing_item, null);

		ImageView product_image = (ImageView) view.findViewById(R.id.inapp_product_image);
		TextView product_name = (TextView) view.findViewById(R.id.inapp_product_name);
		TextView product_descript = (TextView) view.findViewById(R.id.inapp_product_descript);
		TextView product_price = (TextView) view.findViewById(R.id.inapp_product_price);

		// The loop stops at the first matching id, and rows with an empty id are skipped.
		for (String[] item: products) {
			String pId = item[0];
			if (TextUtils.isEmpty(pId) || !pId.equals(sku)) {
				continue;
			}
			for (int ii = 0; ii < buyedProducts.size(); ii++) {
				if (pId.equals(buyedProducts.get(ii)[0])) {
				}
			}
			String price = item[1];
			String title = item[2];
			String description = item[3];

			int int_prce = 0;
			if (!TextUtils.isEmpty(Common.stripNonDigits(price))) {
				int_prce = Integer.parseInt(Common.stripNonDigits(price));
			}
			// Stores title, parsed price and point value so that buyResult can report them, for
			// example "trans_33" stores 33000 points.
			setRowData(title, int_prce, getPoint(pId));

			final String purchaseToken = item[4];

			// SKU_PRODUCT_ID and SKU_PRODUCT_IMAGE are parallel arrays, so the matching index
			// picks the image.
			for (int j = 0; j < SKU_PRODUCT_ID.length; j++) {
				if (TextUtils.isEmpty(SKU_PRODUCT_ID[j])) {
					continue;
				}
				if (SKU_PRODUCT_ID[j].equals(pId)) {

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						product_image.setImageDrawable(getResources().getDrawable(SKU_PRODUCT_IMAGE[j], null));
					} else {
						product_image.setImageDrawable(getResources().getDrawable(SKU_PRODUCT_IMAGE[j]));
					}

				}
			}

			// title 에서 ';' 앞부분만 표시
			product_name.setText(getOnlyName(title));
			product_descript.setText(description);
			// Unlike addItem, the card shows the store's price string as is rather than the parsed
			// number.
			product_price.setText(price);

			Common.stripNonDigits(price);
			final int price1 = int_prce;
			Button.OnClickListener mClickListenerr = new Button.OnClickListener() {
				public void onClick(View v) {

					switch (v.getId()) {
						case R.id.inapp_product_buy:
							buyNow(sku, SKU_TYPE, price1, purchaseToken);
							break;
						case R.id.inapp_product_cancel:
							finish();
							break;
						default:
							break;
					}

				}
			};

			Button cancel = (Button) view.findViewById(R.id.inapp_product_cancel);
			Button buy = (Button) view.findViewById(R.id.inapp_product_buy);

			buy.setOnClickListener(mClickListenerr);

			cancel.setOnClickListener(mClickListenerr);
			break;
		}

		view.invalidate();

		// A 25 dp margin is converted to pixels so the card keeps the same physical inset on every
		// screen density.
		int pixelValue = (int) Common.convertDpToPixel(mContext, 25.0f);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.setMargins(pixelValue, pixelValue, pixelValue, pixelValue);
		addContentView(view, lp);
	}

	/**
	 * Maps each sku to the SkuDetails from the last OK query; buyNow needs that object to launch
	 * the billing flow.
	 */
	private HashMap<String, SkuDetails> skuProducts = new HashMap<>();					// 상품정보
	private void getProductList() {
		SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
		skuDetailsParamsBuilder.setSkusList(Arrays.asList(SKU_PRODUCT_ID)).setType(BillingClient.SkuType.INAPP);
		billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				myLog.e(TAG, "*** onSkuDetailsResponse: " + billingResult.toString());
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					// Both collections are emptied on every OK response, so a repeated query
					// replaces the data rather than appending to it.
					if (products == null) {
						products = new ArrayList<>();
					}
					products.clear();

					if (skuProducts == null) {
						skuProducts = new HashMap<>();
					}
					skuProducts.clear();

					for (SkuDetails skuDetails: skuDetailsList) {
						myLog.d(TAG, String.format("*** sku:%s %s: %s", skuDetails.getSku(), skuDetails.getPrice(), skuDetails.getDescription()));
						skuProducts.put(skuDetails.getSku(), skuDetails);
						String sku = skuDetails.getSku();
						String price = skuDetails.getPrice();
						String title = skuDetails.getTitle();
						String description = skuDetails.getDescription();
						myLog.d(TAG, "*** sku=" + sku + ", price=" + price + ", title=" + title + ", description=" + description);
						// The empty fifth slot keeps the same five-field layout as the history
						// rows.
						String[] item = new String[]{
								sku,
								price,
								title,
								description,
								""	// purchaseToken
						};
						products.add(item);
					}
					// showProducts changes views, so it is posted to the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							showProducts();
						}
					});
				} else {
					String message = String.format(Locale.getDefault(), "[%d] %s", billingResult.getResponseCode(), billingResult.getDebugMessage());
					alert(message, false);
				}
			}
		});
	}

	/**
	 * Records every sku the account has bought, which buylist uses to hide those products from the
	 * list.
	 */
	private void getBuyedProducts(){
		billingClient.queryPurchaseHistoryAsync("", new PurchaseHistoryResponseListener() {
			@Override
			public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
				if (buyedProducts == null) {
					buyedProducts = new ArrayList<>();
				}
				// The list is reset before the null check, so a failed query leaves it empty
				// rather than null.
				buyedProducts.clear();

				// 조회 실패 시 목록이 null 로 전달됨
				if (list == null) {
					return;
				}

				for (PurchaseHistoryRecord record: list) {
					myLog.d(TAG, String.format("*** sku:%s token:%s playload:%s", Arrays.toString(record.getSkus().toArray()), record.getPurchaseToken(), record.getDeveloperPayload()));
					// One record can hold several skus; each one gets its own row sharing the
					// record's token.
					for (String sku : record.getSkus()) {
						String purchaseToken = record.getPurchaseToken();
						myLog.d(TAG, "*** sku=" + sku + ", price=" + "" + ", title=" + "" + ", description=" + "");
						String[] item = new String[]{
								sku,	// sku
								"",		// price
								"",		// title
								"",		// description
								purchaseToken
						};
						buyedProducts.add(item);
					}
				}
			}
		});
	}

	/**
	 * Consuming with the purchase token lets the item be bought again; the outcome arrives in
	 * onConsumeResponse.
	 */
	public void consumePurchase(String purchaseToken) {
		ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
		billingClient.consumeAsync(consumeParams, this);
	}

	/* 기존 구매 다이얼로그 */
	private void buylist() {
		// Each attached row gets weight 1 and wraps its content.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);

		for (String[] item: products) {
			String sku = item[0];
			String price = item[1];		// price
			String title = item[2];
			String description = item[3];
			String purchaseToken = item[4];
			// The row is inflated for every product but attached only if its sku is non-empty and
			// absent from buyedProducts.
			View screen = addItem(sku, title, description, price, purchaseToken);
			if (!TextUtils.isEmpty(sku)) {
				int isbuy = 0;
				for (String[] buyItem: buyedProducts) {
					if (!TextUtils.isEmpty(buyItem[0]) && sku.equals(buyItem[0])) {
						isbuy = 1;
					}
				}
				if (isbuy == 0) {
					addContentView(screen, lp);
				}
			}
		}
	}

	private void setRowData(String mTitle, int mPrice, int mPoint) {
		this.mTitle = mTitle;
		this.mPrice = mPrice;
		this.mPoint = mPoint;
	}

	private String getProductTitle() {
		return mTitle;
	}

	private int getPrice() {
		return mPrice;
	}

	private int getPoint() {
		return mPoint;
	}

	/* 구매버튼 이벤트 */
	private boolean buyNow(String productId, String buyType, int price, String token) {

		myLog.e(TAG, "*** Application PackageName=" + getPackageName() + ", sku="+ productId + ", type=" + buyType + ", playLoad=" + playLoad);
		try {
			// A lookup miss happens when the id was not in the last details response; it is
			// reported in a dialog instead of starting a purchase.
			SkuDetails skuDetails = skuProducts.get(productId);
			if (skuDetails != null) {
				BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
				billingClient.launchBillingFlow(InAppV3BillingActivity.this, billingFlowParams);
			} else {
				alert("CAN'T BUY ITEM! Not found " + productId, false);
			}

		} catch (Exception e) {
			e.printStackTrace();
			alert("CAN'T BUY ITEM! Product ID IS " + productId, false);
		}
		// The result is always false; the real outcome arrives asynchronously in
		// onPurchasesUpdated.
		return false;
	}

	/**
	 * These values are indexes into the parallel SKU_PRODUCT_* arrays, for example
	 * SKU_INFINITE_TRANS_46 = 3 gives "trans_46", 46000 points and "46,000 Point".
	 */
	public static final int SKU_INFINITE_TRANS_10 = 0;
	public static final int SKU_INFINITE_TRANS_21 = 1;
	public static final int SKU_INFINITE_TRANS_33 = 2;
	public static final int SKU_INFINITE_TRANS_46 = 3;
	public static final int SKU_INFINITE_TRANS_60 = 4;

	public static final int[] SKU_PRODUCT_IMAGE = {
			R.drawable.point_charge,
			R.drawable.point_charge,
			R.drawable.point_charge,
			R.drawable.point_charge,
			R.drawable.point_charge};
	public static final String[] SKU_PRODUCT_ID = {
			"trans_10",
			"trans_21",
			"trans_33",
			"trans_46",
			"trans_60"};
	public static final int[] SKUS = {
			SKU_INFINITE_TRANS_10,
			SKU_INFINITE_TRANS_21,
			SKU_INFINITE_TRANS_33,
			SKU_INFINITE_TRANS_46,
			SKU_INFINITE_TRANS_60};
	/**
	 * Point amounts by index, looked up through getPoint(String).
	 */
	public static final int[] SKU_PRODUCT_POINTS = {
			10000,
			21000,
			33000,
			46000,
			60000
	};
	public static final String[] SKU_PRODUCT_ITEMS = {
			"10,000 Point",
			"21,000 Point",
			"33,000 Point",
			"46,000 Point",
			"60,000 Point"
	};

	/* 구매결과면 */
	private void buyResult(List<Purchase> purchases) {
		// Each purchase is reported, consumed and counted with the mPrice and mPoint stored by
		// setRowData, then one dialog sums them.
		String message = "";
		try {
			String productTitle = getProductTitle();
			int addPoint = 0;
			for (Purchase purchase: purchases) {
				// On API 26 and later the skus are joined as "a, b"; older versions use
				// Arrays.toString, giving "[a, b]".
				String productId  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? String.join(", ", purchase.getSkus()) : Arrays.toString(purchase.getSkus().toArray());
				String orderID = purchase.getOrderId();
				String devPayload = purchase.getDeveloperPayload();
				String purchaseToken = purchase.getPurchaseToken();

				addPointToServer(productId, getPrice(), getPoint(), orderID, purchaseToken);
				// Each purchase is consumed right after it is reported.
				consumePurchase(purchaseToken);
				// Every purchase adds the same stored point value, so two purchases at 10000 each
				// give 20000, shown as "20,000".
				addPoint += getPoint();
			}

			message = getResources().getString(R.string.inapp_product_buy_complete, String.format(Locale.getDefault(), "%,d", addPoint), productTitle);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception is reported to the server with code -99 and also shown in the failure
			// message.
			addPointToServerERR(-99, e.getMessage(), "");
			message = getResources().getString(R.string.inapp_product_buy_fail) + "\ncode: -99" + "\ndata:" + e.getMessage();
		}
		// The dialog finishes the activity only in single-product mode.
		alert(message, isOnce);
	}

	/* 구매한 포인트를 서버에 추가한다. */
	private void addPointToServer(String sku, int price, int point, String orderId, String purchaseToken) {
		// The RegistUseTranslate object is filled with purchase details and posted as a Runnable
		// to a Handler on the calling thread's looper, so it runs after this method returns.
		RegistUseTranslate translate = new RegistUseTranslate(mContext);
		translate.createParams(sku, price, point, orderId, purchaseToken);
		new Handler().post(translate);
	}

	/* 구매에러가 났을때도 추가한다. */
	private void addPointToServerERR(int Code, String Data, String Signature) {
		// Uses the same posting pattern as addPointToServer, but with an error code, a message and
		// a signature instead of purchase details.
		RegistUseTranslate translate = new RegistUseTranslate(mContext);
		translate.createParams(Code, Data, Signature);
		new Handler().post(translate);

	}

	/* inapp-key에 따른 point를 리턴한다. */
	private int getPoint(String inAppKey) {
		// Finds the id's index in SKU_PRODUCT_ID and returns the points at that index; an empty or
		// unknown id returns 0.
		int mPointValue = 0;
		int dataID = -1;

		if (!TextUtils.isEmpty(inAppKey)) {
			for (int j = 0; j < SKU_PRODUCT_ID.length; j++) {
				if (inAppKey.equals(SKU_PRODUCT_ID[j])) {
					dataID = j;
					break;
				}
			}
		}

		// The bounds check keeps a lookup from failing if SKU_PRODUCT_POINTS ever has fewer
		// entries than SKU_PRODUCT_ID.
		if (dataID >= 0 && dataID < SKU_PRODUCT_POINTS.length) {
			mPointValue = SKU_PRODUCT_POINTS[dataID];
		}

		return mPointValue;
	}

	/**
	 * Shows a one-button dialog titled with the app name; isFinish decides whether dismissing it
	 * also closes the activity.
	 */
	private void alert(String message, final boolean isFinish) {
		final CustomAlertDialog myDialog = new CustomAlertDialog(this);
		myDialog.setCustomAlertDialog(null, new String[]{
				getResources().getString(R.string.btn_ok) }, new Button.OnClickListener() {
			public void onClick(View v) {
				myDialog.dismiss();
				if (isFinish)
					finish();
			}
		});
		myDialog.setTitle(getResources().getString(R.string.app_name));
		myDialog.setMessage(message);
		myDialog.setButtonHeight(40);
		myDialog.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (messenger != null) {
			try {
				// Sends a message with what = 0 and lastMessage as obj to the caller's Messenger;
				// a RemoteException is only printed.
				Message msg = new Message();
				msg.what = 0;
				msg.obj = lastMessage;
				messenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs if products have not appeared within TIMEOUT ms: it hides the spinner and shows a
	 * timeout dialog that finishes the activity.
	 */
	class timeoutThread implements Runnable {
		public void run() {

			ProgressBar pb = (ProgressBar) findViewById(R.id.billingProgressBar);
			pb.setVisibility(ProgressBar.GONE);
			alert(getResources().getString(R.string.timeout_message), true);
		}
	}

}
