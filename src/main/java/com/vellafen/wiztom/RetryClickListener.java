package com.vellafen.wiztom;

import android.content.DialogInterface;

/**
 * Retry goes back through activity.registerPushId with the same device id; it does not re-run this
 * task.
 */
class RetryClickListener implements DialogInterface.OnClickListener  {
	final RegisterPushIdTask task;

	RetryClickListener(final RegisterPushIdTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.activity.registerPushId(task.deviceId);
	}
}
