/*
 * Returns true for each long click, which consumes the event so no further long-press handling
 * follows on the view.
 */
package com.vellafen.wiztom;

import android.view.View;

class LongPressBlocker implements View.OnLongClickListener {

	final FullscreenActivity activity;
	
	LongPressBlocker(final FullscreenActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onLongClick(View v) {
		// HACK 長押しさせないのでtrueにする (copy menu回避)
		return true;
	}

}
