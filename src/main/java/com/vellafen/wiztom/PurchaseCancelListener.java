/*
 * Handles the end button of PurchaseVerifyTask's error dialog by emptying purchase_json and
 * purchase_signature in wizardry_pref.
 */
package com.vellafen.wiztom;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class PurchaseCancelListener implements DialogInterface.OnClickListener {

    /**
     * Only used to reach the activity whose preferences are emptied.
     */
    final PurchaseVerifyTask task;

    PurchaseCancelListener(PurchaseVerifyTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // SharedPreferenceを空にする（再度通知を行わない）
        SharedPreferences pref = task.activity.getSharedPreferences("wizardry_pref", task.activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("purchase_json", "");
        editor.putString("purchase_signature", "");
        editor.commit();
    }
}
