// The start here: Robolectric plays the device. Launches the app as the launcher would and prints
// each screen up to the game's main page. Run: mvn -q test -Dtest=StartApp (see README).
package com.vellafen.wiztom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.VideoView;

import com.vellafen.wiztom.host.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppHost host = new AppHost().device();
		if (!"none".equals(System.getProperty("gameserver")))
			host.server();
		else
			GameServer.route(1);
		host.print = true;
		host.launch(System.getProperty("link"));
		Activity video = host.next();
		shadowOf((VideoView) video.findViewById(R.id.videoview_id)).getOnCompletionListener().onCompletion(null);
		host.show(video);
		FullscreenActivity game = (FullscreenActivity) host.next();
 host.until(game, () -> host.alert() != null
				|| (game._contentReady && game._webView != null && shadowOf(game._webView).getLastLoadedUrl() != null));
	}
}
