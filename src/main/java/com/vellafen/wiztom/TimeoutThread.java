package com.vellafen.wiztom;

/**
 * Polls every 500 ms while _watchdogRunning and alerts when _watchdogStart is more than 30 s old.
 */
public class TimeoutThread extends Thread {
	
	final FullscreenActivity activity;
	
	public TimeoutThread(final FullscreenActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void run() {
		while (activity._watchdogRunning) {

			// タイムアウト処理
			if (activity._startTime.toMillis(true) - activity._watchdogStart.toMillis(true) > activity.TIMEOUT_TERM) {
				//ここでタイムアウトを通知
				activity.showAlert(
						"タイムアウトエラー", 
						"リトライしますか?",							
						true, 1);
			}

			// _startTime is updated after the check, so each comparison uses the previous tick's
			// time.
			activity._startTime.setToNow();
			
			
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				;
			}
		}
		// Clears the activity's reference once the loop ends.
		activity._watchdogThread = null;
		activity.logger.logLong("MyApplication", "finish timeout thread");
	}
}
