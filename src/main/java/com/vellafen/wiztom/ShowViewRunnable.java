/*
 * Sets the activity's menu web view back to VISIBLE, reversing what HideViewRunnable does.
 */
package com.vellafen.wiztom;

import android.view.View;

class ShowViewRunnable implements Runnable {

	final FullscreenActivity activity;
	
	ShowViewRunnable(final FullscreenActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity._menuWebView.setVisibility(View.VISIBLE);
	}

}
