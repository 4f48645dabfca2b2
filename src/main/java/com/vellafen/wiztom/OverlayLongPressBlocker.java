/*
 * Marks every long click on the attached view as handled by returning true, which stops the
 * default long-press behavior.
 */
package com.vellafen.wiztom;

import android.view.View;

class OverlayLongPressBlocker implements View.OnLongClickListener {
	final FullscreenActivity activity;
	
	OverlayLongPressBlocker(final FullscreenActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onLongClick(View v) {
		// HACK 長押しさせないのでtrueにする (copy menu回避)
		return true;
	}

}
