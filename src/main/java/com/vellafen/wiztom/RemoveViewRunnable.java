package com.vellafen.wiztom;

class RemoveViewRunnable implements Runnable {
	final AnimationEndListener listener;
	
	RemoveViewRunnable(final AnimationEndListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		listener.activity._rootLayout.removeView(listener.activity._splashImage);
		// Nulling _splashImage marks the splash as already removed.
		listener.activity._splashImage = null;
	}
}
