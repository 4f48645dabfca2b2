/*
 * Routes console output from the footer web view into the activity's logger, marking each line
 * with " footer" so it can be told apart from the main and menu views' logs.
 */
package com.vellafen.wiztom;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class FooterChromeClient extends WebChromeClient {
    final FullscreenActivity activity;

    FooterChromeClient(FullscreenActivity activity) {
        this.activity = activity;
    }

    /**
     * Progress updates for the footer are ignored.
     */
    public void onProgressChanged(WebView view, int newProgress) {
    }

    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
    	activity.logger.logLong("browser", consoleMessage.message() + " footer -- From line " +
                consoleMessage.lineNumber() + " of " +
                consoleMessage.sourceId());
      // Returning true marks the message as handled, so WebView does not log it again itself.
      return true;
    }


}
