package com.vellafen.wiztom.billing;

/** Told the outcome of a purchase flow; info is null unless it succeeded. */
public interface PurchaseResultListener {
	void onPurchaseFinished(BillingResult result, Purchase info);
}
