package com.vellafen.wiztom.billing;

/** Told the owned purchases once the store has been asked for them. */
public interface QueryInventoryListener {
	void onQueryInventoryFinished(BillingResult result, Inventory inventory);
}
