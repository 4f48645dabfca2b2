package com.vellafen.wiztom;

import com.vellafen.wiztom.billing.BillingResult;
import com.vellafen.wiztom.billing.Inventory;
import com.vellafen.wiztom.billing.QueryInventoryListener;

/**
 * Consumes the first owned product among the first six productIds, at most one per query.
 */
class PurchaseCallback implements QueryInventoryListener {

    final FullscreenActivity activity;

    PurchaseCallback(FullscreenActivity fullscreenActivity) {
        this.activity = fullscreenActivity;
    }

    @Override
    public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {

        try {
            if (!result.isFailure()) {
                // let's see if purchase exists
                for (int i=0; i<6; i++) {
                    if (inventory.hasPurchase(FullscreenActivity.productIds[i])) {
                        // The flag is cleared before consuming. Only the first match is consumed
                        // because of the break.
                        activity.purchaseInProgress = false;
                        activity.billingHelper.consumeAsync(inventory.getPurchase(FullscreenActivity.productIds[i]), activity.consumeFinishedListener);
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception, including a null inventory, resets the purchase state and shows a
            // cancelled alert.
            activity.purchaseInProgress = false;
            activity.maskDialog.hide();
            activity.showAlert("購入エラー", "キャンセルしました", false, 1);
        }
    }
}
