/* Stand-in for the billing helper's inventory: prices and purchases by SKU. */
package com.inapp;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	public void addSkuDetails(SkuDetails details) {
		if (details != null)
			skuMap.put(details.getSku(), details);
	}

	public void addPurchase(Purchase purchase) {
		if (purchase != null)
			purchaseMap.put(purchase.getSku(), purchase);
	}
}
