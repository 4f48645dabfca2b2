package com.vellafen.wiztom;

import com.vellafen.wiztom.billing.BillingResult;
import com.vellafen.wiztom.billing.ResponseListener;

class ResponseHandler implements ResponseListener {

	final FullscreenActivity activity;
	
	ResponseHandler(final FullscreenActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResponse(BillingResult result) {
		// Only a failed billing result triggers a purchase query for pendingProductId; success
		// does nothing here.
		if (!result.isSuccess()) {
			activity.billingHelper.queryPurchase(activity.pendingProductId);
		}
	}

}
