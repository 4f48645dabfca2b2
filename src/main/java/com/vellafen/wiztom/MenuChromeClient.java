/*
 * Routes console output from the menu web view into the activity's logger, marking each line with
 * " menu" so it can be told apart from the main and footer views' logs.
 */
package com.vellafen.wiztom;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class MenuChromeClient extends WebChromeClient {
    final FullscreenActivity activity;

    MenuChromeClient(FullscreenActivity activity) {
        this.activity = activity;
    }

    public void onProgressChanged(WebView view, int newProgress) {
    }

    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
    	activity.logger.logLong("browser", consoleMessage.message() + " menu -- From line " +
                consoleMessage.lineNumber() + " of " +
                consoleMessage.sourceId());
      // Returning true marks the message as handled, so WebView does not log it again.
      return true;
    }

}
