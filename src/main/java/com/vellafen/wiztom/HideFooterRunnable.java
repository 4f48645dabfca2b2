/*
 * Hides the footer web view when run; MainWebViewClient posts it with runOnUiThread after leaving
 * the game pages.
 */
package com.vellafen.wiztom;

import android.view.View;

class HideFooterRunnable implements Runnable {
    final MainWebViewClient client;

    HideFooterRunnable(MainWebViewClient client) {
        this.client = client;
    }

	public void run()
	{
        client.activity._menuWebView.setVisibility(View.GONE);
	}
}
