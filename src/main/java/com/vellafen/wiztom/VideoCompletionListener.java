/*
 * When playback completes, calls sendDataToFullscreen and then finishes the video activity, so the
 * data step runs while the activity is still live.
 */
package com.vellafen.wiztom;

import android.media.MediaPlayer;

class VideoCompletionListener implements MediaPlayer.OnCompletionListener {

	final VideoActivity videoActivity;
	
	VideoCompletionListener(VideoActivity videoActivity) {
		this.videoActivity = videoActivity;
	}
	
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		videoActivity.sendDataToFullscreen();
		
		videoActivity.finish();
	}
}
