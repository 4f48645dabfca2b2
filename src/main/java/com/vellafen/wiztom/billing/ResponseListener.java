package com.vellafen.wiztom.billing;

/** Told the outcome of BillingHelper.startSetup. */
public interface ResponseListener {
	void onResponse(BillingResult result);
}
