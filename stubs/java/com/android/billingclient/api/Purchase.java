// Stand-in for Google Play Billing Library's Purchase. Only BillingClient.launchBillingFlow makes one,
// and only when a test has paid for it (BillingClient.testPaysNextFlow).
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase {
	private final ArrayList<String> skus = new ArrayList<String>();
	private final String orderId, purchaseToken;

	Purchase(String sku, String orderId, String purchaseToken) {
		skus.add(sku);
		this.orderId = orderId;
		this.purchaseToken = purchaseToken;
	}

	public ArrayList<String> getSkus() {
		return skus;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getDeveloperPayload() {
		return "";
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}
}
