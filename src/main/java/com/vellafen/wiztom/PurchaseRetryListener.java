/*
 * Handles the retry button of PurchaseVerifyTask's error dialog by calling the activity's
 * resendPurchases.
 */
package com.vellafen.wiztom;

import android.content.DialogInterface;

class PurchaseRetryListener implements DialogInterface.OnClickListener {

    final PurchaseVerifyTask task;

    PurchaseRetryListener(PurchaseVerifyTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.activity.resendPurchases();
    }
}
