/*
 * Logs the main web view's console output and turns script errors into UI responses. An error
 * whose source is outside the game pages only hides the progress dialog, while one from a game
 * page raises an alert. Messages without "Error", and those containing INDEX_SIZE_ERR, are only
 * logged.
 */
package com.vellafen.wiztom;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

class MainChromeClient extends WebChromeClient {
    final FullscreenActivity activity;

    MainChromeClient(FullscreenActivity activity) {
        this.activity = activity;
    }

    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
    	activity.logger.logLong("browser", consoleMessage.message() + " -- From line " +
                consoleMessage.lineNumber() + " of " +
                consoleMessage.sourceId());
	   	if( consoleMessage != null ) {
	   		String Message = consoleMessage.message();
	   		if( Message.indexOf("Error") != -1 ) {
	   			// wizardry のページ以外のエラーは無視
	   			if( Message.indexOf("INDEX_SIZE_ERR") == -1 ) {
	   				String srcId = consoleMessage.sourceId();
	   				// The source check accepts both http and https forms of the game path.
	   				if( (srcId.indexOf("http://gp.game.example/game/") == -1) &&
	   					(srcId.indexOf("https://gp.game.example/game/") == -1) ) {
	   					// ソースが別のファイルの場合はプログレス表示を消す
	   					if( activity.p_dialogProgress.isShowing() ) {
	   						activity.p_dialogProgress.hide();
	   					}
	   				}
	   				else if( "http://gp.game.example/game/".indexOf("p.game.example") == -1 ) {
		   				activity.showAlert("内部エラー", Message + "(Line:"+consoleMessage.lineNumber()+",Src:"+consoleMessage.sourceId()+")", false, 1);
	   				}
	   				else {
	   					activity.showAlert("通信エラー", "通信エラーが発生しました", false, 1);
	   				}
	   			}
	   		}
	   	}
        // Returning true keeps WebView from logging the message itself.
        return true;
    }
}
