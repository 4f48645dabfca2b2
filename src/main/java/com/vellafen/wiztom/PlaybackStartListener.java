/*
 * Once a media player is prepared, closes and clears the activity's shared stream, then starts
 * playback.
 */
package com.vellafen.wiztom;

import android.media.MediaPlayer;

class PlaybackStartListener implements MediaPlayer.OnPreparedListener {
    final FullscreenActivity activity;

    PlaybackStartListener(final FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A failed close is ignored so that playback still starts.
        try {
            this.activity._stream.close();
            this.activity._stream = null;
        } catch (Exception e) {
        }
        mp.start();
    }
}
