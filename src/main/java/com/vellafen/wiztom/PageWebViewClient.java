/*
 * Hooks the activity's page loading. A finished load with no earlier error marks the overlay ready
 * and runs the page's set_scale script with the zoom scale. A load error records its code and
 * shows a retry alert once. URLs containing "myfunction" go to handleCommand instead of loading.
 */
package com.vellafen.wiztom;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class PageWebViewClient extends WebViewClient {
	final FullscreenActivity activity;

	PageWebViewClient(final FullscreenActivity activity) {
		this.activity = activity;
	}

	@Override
	// ページ読みきり後にズームを適用
	public void onPageFinished(WebView view, String url) {
		if (!activity.loadError) {
			activity._overlayReady = true;
			view.loadUrl("javascript:set_scale(" + activity._zoomScale + ");");
		}
		
	}

	@Override
	// ロードエラー
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// 通信エラーが出ましたを表示開始
		activity.logger.logLong("MyApplication", "footer:load error" + errorCode + "," + description + "," + failingUrl);
		// loadError stays true after the first error, so later errors only log. onPageFinished
		// also skips the zoom while it is set.
		if(!activity.loadError){
			activity._pageState = errorCode;
			activity.showAlert(
					"通信エラー",
					"通信エラーが発生しました",
					true,
					0);
		}
		activity.loadError = true;
	}

	
	@Override
	// URL読み込み
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		activity.logger.logLong("MyApplication", "footer:url load request:" + url);
		boolean handled = false;
		if (url.indexOf("myfunction") != -1) {
					activity.handleCommand(url);
						
			handled = true;
		}
		return handled;
	}

}
