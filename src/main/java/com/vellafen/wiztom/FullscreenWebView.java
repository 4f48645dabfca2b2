/*
 * A WebView that keeps the activity and context it was built with. It returns false from
 * showContextMenuForChild, so no context menu is shown for its children.
 */
package com.vellafen.wiztom;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

public class FullscreenWebView extends WebView {

	final FullscreenActivity activity;
	
	Context context;

	public FullscreenWebView(final FullscreenActivity activity, Context context) {
		super(context);

		this.activity = activity;
		this.context = context;
		
	}

	/*
	 * @see android.view.View#showContextMenuForChild(android.view.View)
	 * HACK 長押し禁止 
	 */
	@Override
	public boolean showContextMenuForChild(View originalView) {

		return false;
	}
	
	
}
