package com.vellafen.wiztom;

/**
 * Checks once a second and reloads the web view when over 5 s have passed since lastReload.
 */
public class ReloadThread extends Thread {
	FullscreenActivity activity;

	@Override
	public void run() {
		while(true) {
			if (activity.reloadRunning) {
				activity.reloadNow.setToNow();
				
				if (activity.reloadNow.toMillis(true) - activity.lastReload.toMillis(true) > 5000L) {
					activity.webView.reload();
					activity.lastReload.setToNow();
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				;
			}
		}
	}
}
