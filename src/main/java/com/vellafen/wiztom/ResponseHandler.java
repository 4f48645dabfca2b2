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
		// A billing setup that worked queries the owned purchases for the purchase callback.
		if (result.isSuccess()) {
			activity._billingHelper.queryPurchase(activity.p_CallbackPurchase);
		}
	}

}
