/*
 * Starts VideoActivity, passing the bbs parameter from a VIEW intent's URI when there is one, then
 * finishes itself. The static launched flag is shared by every instance in the process. Once it is
 * set, a start without a bbs value just closes, while one with a value launches the video again.
 * Back key presses are consumed.
 */
package com.vellafen.wiztom;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;

public class VideoLauncherActivity extends Activity {

	Handler handler = new Handler();

	boolean paused = false;
	String bbsQuery = null;

	/**
	 * Once any instance has launched the video, this stays true for as long as the process lives.
	 */
	static boolean launched = false;

	private void launchVideo() {
		// 動画再生時は STREAM_MUSIC に切り替えることにより、動画に合わせた音量調整ができるようにします
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

    	Intent intent;
    	intent = new Intent(
          "sendData");
    	// An explicit component, so the "sendData" intent goes to VideoActivity in this package
    	// regardless of its action string.
    	intent.setComponent(new ComponentName("com.vellafen.wiztom", "com.vellafen.wiztom.VideoActivity"));
    	intent.putExtra("query_bbs",this.bbsQuery);

    	startActivity(intent);

		launched = true;
		// Finishing right away leaves VideoActivity on top.
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);


		Intent intent = getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			if (uri != null) {
				String bbs = uri.getQueryParameter("bbs");
				if (bbs != null) {
					this.bbsQuery = new String(bbs);
				}
			}
		}
		if (launched && this.bbsQuery == null) {
			finish();
		} else {
			launchVideo();
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown ( int keyCode, KeyEvent event ) {
		switch ( keyCode ) {
			case KeyEvent.KEYCODE_BACK:
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;

		// onCreate either launches or finishes, so this launch runs only if launched is still
		// false when the activity resumes.
		if (!launched) {
			launchVideo();
		}
	}
}
