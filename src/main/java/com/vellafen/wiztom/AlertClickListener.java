package com.vellafen.wiztom;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The field named activity holds the AlertRunnable; activity.activity is the FullscreenActivity.
 */
class AlertClickListener implements DialogInterface.OnClickListener {
	final AlertRunnable activity;
	private final int action;
	
	AlertClickListener(final AlertRunnable activity, final int action) {
		this.activity = activity;
		this.action = action;
	}
		
		 @Override
		 public void onClick(
				    DialogInterface dialog, int which) {

					// Cleared before the action runs, whatever the code.
					activity.activity.alertShowing = false;

					// 0 title page, 1 retry, 2 splash, 3 quit, 4 store page, 5 checksum recheck;
					// other codes only close.
					if (action == 0) {
						// タイトルへ戻る、という意味のバックです。
						activity.activity._webView.loadUrl(activity.activity.URL_INDEX);
					} else if (action == 1) {
						// リトライします
						activity.activity._pageState = 0;

						// _pageState is reset and the watchdog restarted before the reload.
						activity.activity.startWatchdog();
						activity.activity._webView.reload();

					} else if (action == 2) {
						activity.activity.showSplash();
					} else if (action == 3) {
						activity.activity.finish();
					} else if (action == 4) {
						//Google Playの画面が起動する
						activity.activity.finish();

						// finish() comes first, then the market: URI for getPackageName() is opened.
						String url = "market://details?id=" + activity.activity.getPackageName();
						Intent i =
								new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						activity.activity.startActivity(i);
					} else if (action == 5){
						// 再チェック開始
						activity.activity.verifyChecksum();
					}
				}

	}
