/*
 * Handles the OK button of the purchase-complete dialog by emptying the stored purchase data in
 * wizardry_pref and then, if the last loaded URL contains payment_gold, calling the page's
 * jump_result_page JavaScript function in the activity's WebView.
 */
package com.vellafen.wiztom;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class PurchaseSuccessListener implements DialogInterface.OnClickListener {

    final PurchaseVerifyTask task;

    PurchaseSuccessListener(PurchaseVerifyTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 送信済みの購入データを消去
        SharedPreferences pref = task.activity.getSharedPreferences("wizardry_pref", task.activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("purchase_json", "");
        editor.putString("purchase_signature", "");
        editor.commit();

        // もし、決済ボタンが押された後だったら結果ページへ移動する
        if (task.activity._lastUrl != null) {
            if (task.activity._lastUrl.indexOf("payment_gold") != -1) {
                task.activity._webView.loadUrl("javascript:jump_result_page();");
            }
        }
    }
}
