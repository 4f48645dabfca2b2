/*
 * Handles the result of an in-app billing inventory query for FullscreenActivity by handing a
 * found purchase to the activity's billing helper, which consumes it and reports to the activity's
 * completion listener. It writes the activity's _purchasePending flag; if anything in the check
 * throws, it hides the dialog mask and shows a cancel alert.
 */
package com.vellafen.wiztom;

import com.vellafen.wiztom.billing.BillingResult;
import com.vellafen.wiztom.billing.Inventory;
import com.vellafen.wiztom.billing.QueryInventoryListener;

/**
 * Consumes the first owned product among the first six _product_ids, at most one per query.
 */
class PurchaseCallback implements QueryInventoryListener {

    final FullscreenActivity activity;

    PurchaseCallback(FullscreenActivity fullscreenActivity) {
        this.activity = fullscreenActivity;
    }

    @Override
    public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {

        try {
            // A failed query leaves the pending flag and the dialog mask untouched.
            if (!result.isFailure()) {
                // let's see if purchase exists
                for (int i=0; i<6; i++) {
                    if (inventory.hasPurchase(FullscreenActivity._product_ids[i])) {
                        // The flag is cleared before consumeAsync starts, and the outcome then
                        // reaches _purchaseCompletionListener.
                        activity._purchasePending = false;
                        activity._billingHelper.consumeAsync(inventory.getPurchase(FullscreenActivity._product_ids[i]), activity._purchaseCompletionListener);
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            activity._purchasePending = false;
            activity.p_dialogMask.hide();
            activity.showAlert("購入エラー", "キャンセルしました", false, 1);
        }
    }
}
