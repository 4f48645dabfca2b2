/*
 * Long-click listener that only returns true, so each long click counts as consumed.
 */
package com.vellafen.wiztom;

import android.view.View;

class NoOpLongClickListener implements View.OnLongClickListener {
    final FullscreenActivity activity;

    NoOpLongClickListener(final FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        return true;
    }
}
