/*
 * When the animation ends, posts a RemoveViewRunnable to the root layout, so the splash image is
 * removed on a later pass of the UI thread and not inside this callback.
 */
package com.vellafen.wiztom;

import android.view.animation.Animation;

class AnimationEndListener implements Animation.AnimationListener {
	final FullscreenActivity activity;
	
	AnimationEndListener(final FullscreenActivity activity) {
		this.activity = activity;
	}

	@Override
    public void onAnimationEnd(Animation animation) {

		// スプラッシュの削除
	    activity._rootLayout.post(new RemoveViewRunnable(this));
    }
    @Override
    public void onAnimationRepeat(Animation animation) {
    }
    @Override 
    public void onAnimationStart(Animation animation) { 
    }
    
}
