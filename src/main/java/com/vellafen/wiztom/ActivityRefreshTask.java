/*
 * Runnable that calls startApp on the activity held by the given loader, which posts it to the UI
 * thread.
 */
package com.vellafen.wiztom;

class ActivityRefreshTask implements Runnable {
    ActivityRefreshTask(final BgmListLoader loader) {
        this.loader = loader;
    }

    final BgmListLoader loader;

    @Override
    public void run() {
        this.loader.activity.startApp();
    }
}
