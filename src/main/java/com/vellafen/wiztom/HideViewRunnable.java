/*
 * When run, sets the activity's menu web view to GONE, so it is hidden and takes no layout space.
 */
package com.vellafen.wiztom;

import android.view.View;

class HideViewRunnable implements Runnable {
	final FullscreenActivity activity;
	
	HideViewRunnable(final FullscreenActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity._menuWebView.setVisibility(View.GONE);
	}

}
