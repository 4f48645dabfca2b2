/*
 * Builds and shows a non-cancelable dialog from the activity's current alertTitle and alertMessage
 * fields, and wires its one button to an AlertClickListener that carries the action code.
 */
package com.vellafen.wiztom;

import android.app.AlertDialog;

class AlertRunnable implements Runnable {
	final FullscreenActivity activity;
	private final boolean showRetry;
	private final int actionCode;
	
	AlertRunnable(final FullscreenActivity activity, final boolean showRetry, final int actionCode) {
		this.activity = activity;
		this.showRetry = showRetry;
		this.actionCode = actionCode;
	}

	@Override
	public void run() {
		
		// 例: 通信エラーがありましたみたいに、Alertを表示する。
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
		.setTitle(activity.alertTitle)
		.setMessage(activity.alertMessage)
		.setCancelable(false);
		// showRetry only changes the button label. The action code alone decides what the press
		// does.
		dialog.setPositiveButton(showRetry ? "リトライ" : "OK", new AlertClickListener(this, actionCode));
		
		// ダイアログを表示
		dialog.show();
	}
}
