/*
 * When run, sets readyToExit on the video activity and does nothing else.
 */
package com.vellafen.wiztom;

class VideoStartRunnable implements Runnable {

	final VideoActivity videoActivity;
	
	VideoStartRunnable(VideoActivity videoActivity) {
		this.videoActivity = videoActivity;
	}
	
	@Override
	public void run() {
		videoActivity.readyToExit = true;
	}
}
