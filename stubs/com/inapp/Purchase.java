/* Stand-in for the billing helper's purchase record. */
package com.inapp;

public class Purchase {
	private final String sku;
	private final int purchaseState;

	public Purchase(String sku, int purchaseState) {
		this.sku = sku;
		this.purchaseState = purchaseState;
	}

	public String getSku() {
		return sku;
	}

	/** 0 purchased, 1 canceled, 2 refunded. */
	public int getPurchaseState() {
		return purchaseState;
	}
}
