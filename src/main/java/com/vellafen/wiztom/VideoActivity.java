/*
 * Plays the bundled loading video full-screen with no title bar, then returns to
 * FullscreenActivity on a tap. The query_bbs extra received at start is passed back in a sendData
 * intent. startVideo plays the raw resource and posts VideoStartRunnable three seconds later.
 * onPause stops playback and sets paused, and the next window focus starts the video again from
 * the beginning. The back key is swallowed, and a touch ends the activity only once readyToExit is
 * true.
 */
package com.vellafen.wiztom;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.VideoView;

public class VideoActivity extends Activity {

	boolean readyToExit = false;	// タップで動画を終了できるかどうか
	private VideoView videoView;
	private boolean paused = false;
	String queryBbs = null;

	final void sendDataToFullscreen() {
		Intent i = new Intent("sendData");
		// The explicit component sends the custom sendData action straight to FullscreenActivity.
		i.setComponent(new ComponentName("com.vellafen.wiztom", "com.vellafen.wiztom.FullscreenActivity"));
		i.putExtra("query_bbs", queryBbs);
		startActivity(i);
	}
	
	// 動画開始
	private void startVideo() {
		// 動画再生
		videoView = (VideoView)findViewById(R.id.videoview_id);
		Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.loading);
		videoView.setVideoURI(uri);
		videoView.start();
		// 動画再生終了
		videoView.setOnCompletionListener(new VideoCompletionListener(this));
		
		//再生してから3秒後に
		Handler h = new Handler();
		// Each startVideo call posts its own runnable, so every restart after a pause schedules
		// another one.
		h.postDelayed(new VideoStartRunnable(this), 3000);
	}
	
	// 画面の向き変更時
	@Override 
	public void onConfigurationChanged(Configuration newConfig){ 
		super.onConfigurationChanged(newConfig); 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	

		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		queryBbs = intent.getStringExtra("query_bbs");

		// タイトルバー消す
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// requestWindowFeature must run before setContentView, which fixes the order of these two
		// calls.
		setContentView(R.layout.activity_video);
		
		// 動画開始
		startVideo();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    	switch(keyCode){
	    case KeyEvent.KEYCODE_BACK:
	        // Returning true consumes the back key, so the video cannot be left that way.
	        return true;
	    default:
	        return super.onKeyDown(keyCode, keyEvent);
    	}
	}

	@Override
	protected void onPause() {
		// stopPlayback releases the player; the paused flag lets onWindowFocusChanged start it
		// again.
		videoView.stopPlayback();
		paused = true;
		super.onPause();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				if(readyToExit) {
					// Taps that arrive before readyToExit is set fall through and do nothing.
					sendDataToFullscreen();
					finish();
				}
				break;
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    // Without the paused check, every focus gain would restart the video, including the first
	    // one after onCreate.
	    if (hasFocus && paused) {
	    	paused = false;
	        // 動画開始
	        startVideo();
	    }
	    super.onWindowFocusChanged(hasFocus);
	}

}
