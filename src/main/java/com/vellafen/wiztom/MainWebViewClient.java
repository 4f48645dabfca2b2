/*
 * Controls the main game web view. Game-page links are rewritten with cache-busting, session and
 * zoom parameters, and special URLs are routed to the activity. Each page start resets loading
 * flags, starts the watchdog, and may store Basic auth credentials embedded in the URL. Each
 * finish either restores the normal view for outside pages or, for game pages, plays music,
 * updates back history and the footer cover, and retries push registration. _pageState is set to 0
 * by each overridden navigation and to the error code on failure.
 */
package com.vellafen.wiztom;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Date;

class MainWebViewClient extends WebViewClient {
    final FullscreenActivity activity;

    MainWebViewClient(FullscreenActivity activity) {
        this.activity = activity;
    }

    public void onLoadResource(WebView view, String url) {
		// Any resource load counts as progress for the watchdog, because its start time is reset
		// here.
		activity._watchdogStart.setToNow();
    	activity.logger.logLong("MyApplication", "onLoadResource:"+url);
    	super.onLoadResource(view, url);
    }
    
    public void onPageFinished(WebView webView, String url) {
    	activity.logger.logLong("MyApplication", "onPageFinished:"+url+","+activity._pageState);
    	 // A page that finishes after onReceivedError keeps its error code here, so the views
    	 // hidden there stay hidden.
    	 if( activity._pageState == 0 ) {
    		 // Restores the fullscreen layout once after _contentReady was cleared, as
    		 // ImageDownloadTask does when it shows the download screen.
    		 if( !activity._contentReady ) {
    		 	activity.setContentView(R.layout.activity_fullscreen);
    		 	activity._contentReady = true;
    		 }
    		 activity._lastUrl = new String(url);
    		 // Pages outside the game paths show the view and drop the progress dialog and splash.
    		 // If the footer menu was open, history is reset to the game index first.
    		 if( (url.indexOf("http://gp.game.example/game/") == -1) &&
    			 (url.indexOf("https://gp.game.example/game/") == -1) )
    		 {
    			 activity._webView.setVisibility(View.VISIBLE);

    			 activity.mainActive = false;
    			 activity.pageLoading = false;
    			 if( activity.p_dialogProgress.isShowing() ) {
    				 activity.p_dialogProgress.hide();
    			 }
    			 if( activity._splashImage != null ) {
    				 activity._rootLayout.removeView(activity._splashImage);
    				 activity._splashImage = null;
    			 }
    	         if( activity._menuStatus != 0 ) {
            		 activity._urlHistory.clear();

            		 activity._urlHistory.push("https://gp.game.example/game/index.php");
            		 activity._menuStatus = 0;
            		 activity._backEnabled = true;
                     activity.runOnUiThread(new HideFooterRunnable(this));
    	         }

        		 activity._urlHistory.push(url);
    		 }
    		 else {
        		 activity.playBgmForUrl(url);


        		 activity._webView.requestFocus(View.FOCUS_DOWN);

        		 // Pages whose URL contains "noreturn" reset the history, disable back and show
        		 // the footer's gray cover, while other pages enable back and hide it. URLs
        		 // containing "set_" are never pushed, so back skips them.
        		 if( url.indexOf("noreturn") == -1 ) {
                     activity._backEnabled = true;
        			 activity._menuWebView.loadUrl("javascript:$('#footerGray').css('display', 'none');");
        			 if( url.indexOf("set_") == -1 ) {
        				 activity._urlHistory.push(url);
        			 }
        		 }
        		 else {
            		 activity._urlHistory.clear();
            		 if( url.indexOf("set_") == -1 ) {
        				 activity._urlHistory.push(url);
        			 }
            		 activity._backEnabled = false;
            		 activity._menuWebView.loadUrl("javascript:$('#footerGray').css('display', 'block');");
        		 }
        		 SharedPreferences preferences = activity.getSharedPreferences("wizardry_pref", Context.MODE_PRIVATE);

        		 String pushId = preferences.getString("push_id", "");
        		 String pushIdRegist = preferences.getString("push_id_regist", "");
        		 // Push registration is retried on every game page until a session exists, a push
        		 // id is stored, and no registration has been recorded.
        		 if( (activity._sessionId != null) && (!pushId.equals("")) && (pushIdRegist.equals("")) ) {
        			 activity.registerPushId(pushId);
        		 }
        		 if( activity._errorShown ) {
        			 // Clearing the ready flags before the reloads lets the footer's
        			 // onPageFinished set _menuWebViewReady again, now that _errorShown is false.
        			 activity._errorShown = false;
        			 activity._menuWebViewReady = false;
        			 activity._overlayReady = false;
        			 // 起動後通信エラーとなったときは、フッタ部分が表示されないので再ロードする
        			 if( activity._menuWebView != null ) {
        				 activity._menuWebView.reload();
        			 }
        			 if( activity._overlayWebView != null ) {
        				 activity._overlayWebView.reload();
        			 }
        		 }
    		 }
    		 super.onPageFinished(webView, url);
    	 }
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon)
 	{
		activity.loadError = false;
		activity.pageLoading = true;
		activity._menuReady = false;
    	activity.startWatchdog();
 		activity.logger.logLong("MyApplication", "onPageStarted:"+url);
 		if( !activity.suppressProgress ) {
 			activity.p_dialogProgress.show();
 		}
 		if( (url.indexOf("http://gp.game.example/game/") == -1) &&
 			(url.indexOf("https://gp.game.example/game/") == -1) ) {
 			// WEB サーバの WEB BASIC 認証の設定を加える
 			int index = url.indexOf("@");
 			if( index != -1 ) {
                String auth = url.substring(0, index);
                String[] sla = auth.split(":");
                if( sla.length == 3 ) {
                	String domain = url.substring(index+1);
                	int slash = domain.indexOf("/");
                	if( slash != -1 ) {
                		domain = url.substring(index+1, index+1+slash);
                		String account = sla[1].substring(2);
                		String password = sla[2];
                		if( (!domain.equals("")) && (!account.equals("")) && (!password.equals("")) ) {
                    		activity._webView.setHttpAuthUsernamePassword(domain,"Admin",account,password);
                		}
                	}
                }
            }
 		}
 		super.onPageStarted(view, url, favicon);
 	}
 	
    public void onReceivedError(WebView view, int errorCode, String description, String fallUrl)
 	{
 		activity.logger.logLong("MyApplication", "load error"+errorCode+","+description+","+fallUrl);
		// The menu and overlay views are null-checked because they may not have been created yet.
		activity._webView.setVisibility(View.GONE);
		if( activity._menuWebView != null ) {
			activity._menuWebView.setVisibility(View.GONE);
		}
		if( activity._overlayWebView != null ) {
			activity._overlayWebView.setVisibility(View.GONE);
		}
		// The stored code makes onPageFinished skip this page and lets PageErrorRunnable choose
		// the timeout message.
		activity._pageState = errorCode;
 		activity.runOnUiThread(new PageErrorRunnable(this));
 	}
 	
 	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
 	{
 		String[] credentials = null;
 		String domain;
 		// strip the port from the host
        if( host.indexOf(":") != -1 ) {
        	String[] sa = host.split(":");
        	domain = new String(sa[0]);
        }
        else {
        	domain = new String(host);
        }
 		// Credentials are always looked up under realm "Admin", matching what onPageStarted
 		// stores, whatever realm the server sent. With no stored pair, the request is cancelled.
 		if (handler.useHttpAuthUsernamePassword() && view != null) {
 		    credentials = view.getHttpAuthUsernamePassword(domain, "Admin");
 		}
 		if (credentials != null && credentials.length == 2) {
			handler.proceed(credentials[0], credentials[1]);
		}
 		else {
		    // no credentials found
 			activity.logger.logLong("LOG_TAG","Could not find user/pass for domain :"+host+" with realm = "+realm);
			handler.cancel();
		}
 	}

 	public void onReceivedSslError ( WebView view, SslErrorHandler handler, SslError error ){
        // Any SSL error cancels the request instead of proceeding.
        handler.cancel();
     }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	boolean result = false;
		activity.logger.logLong("MyApplication", "url load request:"+url);
    	// Reset so the page this navigation leads to is handled by onPageFinished even after an
    	// earlier error.
    	activity._pageState = 0;
    	if( url.indexOf("safari:") != -1 ) {
    		// ブラウザを起動して url を開く
    		activity.openExternal(url);
    		result = true;
    	}
    	else if( url.indexOf("myfunction") != -1 ) {
    		result = true;
    		activity.handleCommand(url);
    	}
    	else if( url.substring(0, 7).equals("mailto:") ) {
    		Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setData(Uri.parse(url));
	        activity.startActivity(intent);
	        result = true;
    	}
    	else if( (url.indexOf("http://gp.game.example/game/") != -1) ||
    			 (url.indexOf("https://gp.game.example/game/") != -1) ) {
			// Loading is taken over when there is no hit-test result or its type is anything other
			// than UNKNOWN_TYPE (0); otherwise WebView loads the URL unchanged.
			if( view.getHitTestResult() == null || view.getHitTestResult().getType() > 0 ) {
	    		view.stopLoading();
	    		String newUrl;
    			// For ".../game/top.php" at time 1000 ms, this gives ".../game/top.php?rnd=1000".
    			// "&session_id=" and "&body_zoom=" are then appended when absent, and the
    			// timestamp makes each request URL distinct.
    			if( url.indexOf("rnd=") == -1 ) {
	    			if( url.indexOf('?') == -1 ) {
	    				newUrl = url + "?";
	    			}
	    			else {
	    				newUrl = url + "&";
	    			}
	    			Date rnd = new Date();
	    			newUrl = newUrl + "rnd=" + rnd.getTime();
	    		}
    			else {
    				newUrl = url;
    			}
    			if( activity._sessionId != null ) {
    				if( newUrl.indexOf("session_id") == -1 ) {
    					newUrl += "&session_id="+activity._sessionId;
    				}
    			}
    			if( newUrl.indexOf("body_zoom") == -1 ) {
    				newUrl += "&body_zoom="+activity._zoomScale;
    			}
    			view.loadUrl(newUrl);
    			result = true;
	    	}
    	}
    	return result;
    }
 }
