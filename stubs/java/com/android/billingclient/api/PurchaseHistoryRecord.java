// Stand-in for Google Play Billing Library's PurchaseHistoryRecord: what the stand-in keeps of a purchase.
package com.android.billingclient.api;

import java.util.ArrayList;

public class PurchaseHistoryRecord {
	private final ArrayList<String> skus;
	private final String purchaseToken;
	private final long purchaseTime;

	PurchaseHistoryRecord(Purchase p, long purchaseTime) {
		skus = p.getSkus();
		purchaseToken = p.getPurchaseToken();
		this.purchaseTime = purchaseTime;
	}

	public ArrayList<String> getSkus() {
		return skus;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public String getDeveloperPayload() {
		return "";
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}
}
