package com.vellafen.wiztom.billing;

/** Told the outcome of consuming a purchase. */
public interface PurchaseCompletionListener {
	void onQueryFinished(Purchase info, BillingResult result);
}
