package com.vellafen.wiztom;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class FooterWebViewClient extends WebViewClient {
    final FullscreenActivity activity;

    FooterWebViewClient(FullscreenActivity activity) {
        this.activity = activity;
    }

	public void onPageFinished(WebView paramWebView, String paramString) {
		if( !activity.footerError ) {
			activity.footerScaled = true;
			String jsCommand = "javascript:set_scale(" + activity.zoomScale + ");";
			paramWebView.loadUrl(jsCommand);
		}
	}

	public void onReceivedError(WebView view, int errorCode,String description,
		    String failingUrl)
	{
		activity.footerError = true;
		if( !activity.footerError ) {
			activity.errorCode = errorCode;
			activity.showAlert("通信エラー", "通信エラーが発生しました", true, 0);
	    }
    }


    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean result = false;
		activity.logger.log("MyApplication", "footer:url load request:"+url);
		if( url.indexOf("myfunction") != -1 ) {
			result = true;
			activity.handleCommand(url);
		}
		return result;
	}
}
