/*
 * Shows the alert for a failed main-page load on the UI thread: a timeout message when _pageState
 * holds ERROR_TIMEOUT, and a communication error otherwise.
 */
package com.vellafen.wiztom;

import android.webkit.WebViewClient;

class PageErrorRunnable implements Runnable {
    final MainWebViewClient client;

    PageErrorRunnable(MainWebViewClient client) {
        this.client = client;
    }

	public void run()
	{
		if( client.activity._pageState == WebViewClient.ERROR_TIMEOUT ) {
			client.activity.showAlert("タイムアウトエラー", "タイムアウトが発生しました", true, 1);
		}
		else {
			client.activity.showAlert("通信エラー", "通信エラーが発生しました", true, 1);
		}
	}
}
