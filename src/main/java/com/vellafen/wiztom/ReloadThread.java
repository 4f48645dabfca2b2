package com.vellafen.wiztom;

/**
 * Checks once a second, until interrupted, and reloads the web view on the UI thread when over 5 s
 * have passed since _lastWatchdogTime.
 */
public class ReloadThread extends Thread {
	FullscreenActivity activity;

	@Override
	public void run() {
		while(true) {
			if (activity.reloadRunning) {
				activity._reloadCheckTime.setToNow();
				
				if (activity._reloadCheckTime.toMillis(true) - activity._lastWatchdogTime.toMillis(true) > 5000L) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							activity._webView.reload();
						}
					});
					activity._lastWatchdogTime.setToNow();
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
