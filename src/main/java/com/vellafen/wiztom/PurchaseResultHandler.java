/*
 * Handles the outcome of a purchase flow. A failure hides the dialog mask and shows an error
 * alert. A success clears the pending flag and passes the purchase to the billing helper with the
 * activity's purchase callback.
 */
package com.vellafen.wiztom;

import com.vellafen.wiztom.billing.BillingResult;
import com.vellafen.wiztom.billing.Purchase;
import com.vellafen.wiztom.billing.PurchaseResultListener;

class PurchaseResultHandler implements PurchaseResultListener {
    final FullscreenActivity activity;

    PurchaseResultHandler(final FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPurchaseFinished(BillingResult result, Purchase info) {
        try {
            int responseCode = result.getResponseCode();
            if (result.isFailure()) {
                this.activity.p_dialogMask.hide();
                String errorMessage;

                // Response code -1005 is reported as a cancellation, and every other failure code
                // gets the generic purchase error text.
                if (responseCode == -1005) {
                    errorMessage = new String("キャンセルしました");
                } else {
                    errorMessage = new String("購入エラーが発生しました");
                }

                this.activity.showAlert("購入エラー", errorMessage, false, 1);
                return;
            }

            this.activity._purchasePending = false;
            this.activity._billingHelper.handlePurchase(info, this.activity.p_CallbackPurchase);
        } catch (Exception e) {
            this.activity._purchasePending = false;
            this.activity.p_dialogMask.hide();
            this.activity.showAlert("購入エラー", "キャンセルしました", false, 1);
        }
    }
}
