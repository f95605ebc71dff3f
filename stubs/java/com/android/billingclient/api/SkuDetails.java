// Stand-in for Google Play Billing Library's SkuDetails: one product of the stand-in's catalogue.
package com.android.billingclient.api;

public class SkuDetails {
	private final String sku, price, title, description;

	SkuDetails(String sku, String price, String title, String description) {
		this.sku = sku;
		this.price = price;
		this.title = title;
		this.description = description;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
