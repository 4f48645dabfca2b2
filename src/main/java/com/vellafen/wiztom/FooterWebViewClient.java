/*
 * Drives the footer web view. When a page finishes, it marks the menu ready and passes the
 * activity's zoom scale to the page's set_scale script. A load error raises a single alert. URLs
 * containing "myfunction" are handed to the activity as commands instead of being loaded.
 */
package com.vellafen.wiztom;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class FooterWebViewClient extends WebViewClient {
    final FullscreenActivity activity;

    FooterWebViewClient(FullscreenActivity activity) {
        this.activity = activity;
    }

	public void onPageFinished(WebView view, String url) {
		// After an error has been shown, the ready flag and scale call are skipped.
		// MainWebViewClient clears _errorShown and reloads this view once a game page finishes.
		if( !activity._errorShown ) {
			activity._menuWebViewReady = true;
			String jsCommand = "javascript:set_scale(" + activity._zoomScale + ");";
			view.loadUrl(jsCommand);
		}
	}

	public void onReceivedError(WebView view, int errorCode,String description,
		    String failingUrl)
	{
		if( !activity._errorShown ) {
			activity._pageState = errorCode;
			activity.showAlert("通信エラー", "通信エラーが発生しました", true, 0);
	    }
		// Set outside the check, so further errors stay silent until MainWebViewClient resets the
		// flag.
		activity._errorShown = true;
    }


    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean result = false;
		activity.logger.logLong("MyApplication", "footer:url load request:"+url);
		if( url.indexOf("myfunction") != -1 ) {
			// Returning true stops WebView from navigating to the command URL.
			result = true;
			activity.handleCommand(url);
		}
		return result;
	}
}
