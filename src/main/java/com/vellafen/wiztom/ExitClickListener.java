/*
 * When its dialog button is pressed, finishes the activity that owns the given push-registration
 * task.
 */
package com.vellafen.wiztom;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener {
	final RegisterPushIdTask task;
	
	ExitClickListener(final RegisterPushIdTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    task.activity.finish();	    			
	}
}
