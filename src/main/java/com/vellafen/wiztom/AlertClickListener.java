/*
 * Handles the single button of the alert that AlertRunnable builds. It first clears the activity's
 * alertShowing flag, then uses the action code fixed at construction to take one step on the
 * activity: load the index page, reload, show the splash, finish, open the store page, or check
 * again.
 */
package com.vellafen.wiztom;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class AlertClickListener implements DialogInterface.OnClickListener {
	final AlertRunnable alert;
	private final int action;
	
	AlertClickListener(final AlertRunnable alert, final int action) {
		this.alert = alert;
		this.action = action;
	}
		
		 @Override
		 public void onClick(
				    DialogInterface dialog, int which) {

					// This is cleared whatever the action code is. A code outside 0 to 5 does
					// nothing beyond this.
					alert.activity.alertShowing = false;

					if (action == 0) {
						// タイトルへ戻る、という意味のバックです。
						alert.activity._webView.loadUrl(alert.activity.URL_INDEX);
					} else if (action == 1) {
						// リトライします
						alert.activity._pageState = 0;

						// _pageState is reset and the watchdog restarted before the reload.
						alert.activity.startWatchdog();
						alert.activity._webView.reload();

					} else if (action == 2) {
						alert.activity.showSplash();
					} else if (action == 3) {
						alert.activity.finish();
					} else if (action == 4) {
						//Google Playの画面が起動する
						alert.activity.finish();

						// finish() comes first, then the market: URI for getPackageName() is opened.
						String url = "market://details?id=" + alert.activity.getPackageName();
						Intent i =
								new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						alert.activity.startActivity(i);
					} else if (action == 5){
						// 再チェック開始
						alert.activity.verifyChecksum();
					}
				}

	}
