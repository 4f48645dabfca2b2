/*
 * Handles a finished purchase query. On success, the returned item's SKU is matched against the
 * six known product ids. A match goes on to the activity's purchase handling, while no match
 * clears the pending flag and shows a cancellation alert.
 */
package com.vellafen.wiztom;

import com.vellafen.wiztom.billing.BillingResult;
import com.vellafen.wiztom.billing.Purchase;
import com.vellafen.wiztom.billing.PurchaseCompletionListener;

class InventoryQueryHandler implements PurchaseCompletionListener {
    final FullscreenActivity activity;

    InventoryQueryHandler(final FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onQueryFinished(Purchase info, BillingResult result) {
        // A result that is not a success is ignored and leaves the pending flag as it was.
        if (result.isSuccess()) {
            boolean productFound = false;
            int productIndex = 0;
            // Linear scan that stops at the first equal id.
            while (productIndex < 6) {
                if (info.getSku().equals(FullscreenActivity._product_ids[productIndex])) {
                    productFound = true;
                    break;
                }
                productIndex++;
            }

            if (productFound) {
                this.activity.onPurchaseResult(info);
            } else {
                this.activity._purchasePending = false;
                this.activity.showAlert("購入エラー", "キャンセルしました", false, 1);
            }
        }
    }
}
