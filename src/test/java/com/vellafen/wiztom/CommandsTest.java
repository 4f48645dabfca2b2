/*
 * Robolectric tests that drive the game activity with colon-separated command strings through
 * host.command. They check the results: stored preferences, the session id, the last URL loaded
 * into each web view, dialogs, views, music, sound and alerts. Private fields such as the music
 * player are read through ReflectionHelpers. URL checks use regular expressions because the rnd
 * parameter is a changing number.
 */
package com.vellafen.wiztom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
	final AppHost host = new AppHost();

	@After
	public void stop() throws Exception {
		host.close();
	}

	/**
	 * Reads a string from the game's preferences file, with an empty default for a missing key.
	 */
	static String prefs(FullscreenActivity g, String key) {
		return g.getSharedPreferences("wizardry_pref", 0).getString(key, "");
	}

	@Test
	public void accountAndSession() throws Exception {
		FullscreenActivity g = host.play();
		// regist stores its first part as the user hash and its second as the session id, and
		// afterwards the billing helper exists.
		assertTrue(host.command(g, "regist:HASH1:SID1"));
		assertEquals("HASH1", prefs(g, "user_hash"));
		assertEquals("SID1", g._sessionId);
		assertNotNull(g._billingHelper);
		host.command(g, "session_request");
		// Each JavaScript call shows up as the web view's last loaded URL, with its values quoted
		// as arguments.
		assertEquals("javascript:request_session(\"HASH1\",\"" + g._uniqueId + "\");", AppHost.url(g));
		host.command(g, "script_unique:got_id");
		assertEquals("javascript:got_id(\"&unique_id=" + g._uniqueId + "\");", AppHost.url(g));
		// session_start takes a session id and a page; the page URL gets a rnd number, the session
		// id and body_zoom, which is the text null while no scale has been set.
		host.command(g, "session_start:SID2:town.php");
		assertEquals("SID2", g._sessionId);
		assertTrue(AppHost.url(g), AppHost.url(g).matches(
				"https://gp\\.game\\.example/game/town\\.php\\?rnd=\\d+&session_id=SID2&body_zoom=null"));
		// delete_user clears the stored unique id and finishes the activity.
		host.command(g, "delete_user");
		assertEquals("", prefs(g, "unique_id"));
		assertTrue(g.isFinishing());
	}

	@Test
	public void navigation() throws Exception {
		FullscreenActivity g = host.play();
		host.command(g, "reload");
		// Before any session, reload gives the https index page with a rnd of ten digits or more
		// and no session_id.
		assertTrue(AppHost.url(g), AppHost.url(g).matches("https://gp\\.game\\.example/game/index\\.php\\?rnd=\\d{10,}&body_zoom=null"));
		host.page(g, AppHost.url(g));
		host.command(g, "regist:H:S1");
		// A jump URL keeps its own query, rnd included, and gets session_id and body_zoom
		// appended.
		host.command(g, "jump:http://gp.game.example/game/shop.php?a=1&rnd=5");
		assertEquals("http://gp.game.example/game/shop.php?a=1&rnd=5&session_id=S1&body_zoom=null", AppHost.url(g));
		host.page(g, "http://gp.game.example/game/town.php?rnd=7");
		host.page(g, "http://gp.game.example/game/shop.php?rnd=8");
		// After two pages, reload loads the last one again with a new rnd, and back returns to the
		// index page.
		host.command(g, "reload");
		assertTrue(AppHost.url(g).matches("http://gp\\.game\\.example/game/shop\\.php\\?rnd=\\d{10,}&session_id=S1&body_zoom=null"));
		host.command(g, "back");
		assertTrue(AppHost.url(g).startsWith("https://gp.game.example/game/index.php?rnd="));
		// a followed game link gets the same additions; others load as they are
		android.webkit.WebViewClient client = shadowOf(g._webView).getWebViewClient();
		// Hit-test type 7 is WebView's anchor type, so the next loads count as followed links.
		shadowOf(g._webView).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(7, "x"));
		assertTrue(client.shouldOverrideUrlLoading(g._webView, "http://gp.game.example/game/bar.php"));
		assertTrue(AppHost.url(g).matches("http://gp\\.game\\.example/game/bar\\.php\\?rnd=\\d+&session_id=S1&body_zoom=null"));
		assertFalse(client.shouldOverrideUrlLoading(g._webView, "http://other.example/"));
		assertTrue(client.shouldOverrideUrlLoading(g._webView, "mailto:help@game.example"));
		assertEquals("mailto:help@game.example", shadowOf(host.app).getNextStartedActivity().getDataString());
		assertTrue(client.shouldOverrideUrlLoading(g._webView, "safari://www.game.example/news"));
		Intent browser = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.game.example/news", browser.getDataString());
		// A jump to undefined.php counts as a communication error and shows the error alert.
		host.command(g, "jump:undefined.php");
		assertTrue(host.log.toString(), host.log.toString().contains("alert: 通信エラー / 通信エラーが発生しました [OK]"));
	}

	@Test
	public void snapshotFadesOutOnceTheScaleArrives() throws Exception {
		FullscreenActivity g = host.play();
		// menu_status:1 followed by a jump puts a snapshot image over the content as the root
		// layout's second child.
		host.command(g, "menu_status:1");
		host.command(g, "jump:town.php");
		assertNotNull(g._splashImage.getDrawable());
		assertEquals(g._splashImage, g._rootLayout.getChildAt(1));
		int views = g._rootLayout.getChildCount();
		// set_scale:1.5:0 zooms the body through JavaScript and removes the snapshot, leaving one
		// view fewer and the progress dialog hidden.
		host.command(g, "set_scale:1.5:0");
		assertEquals("javascript:document.body.style.zoom = 1.5;", AppHost.url(g));
		assertNull(g._splashImage);
		assertEquals(views - 1, g._rootLayout.getChildCount());
		assertFalse(g.p_dialogProgress.isShowing());
	}

	@Test
	public void optionsAndSound() throws Exception {
		FullscreenActivity g = host.play();
		// A negative option makes the game report the flag, 0 here, to set_option_flag.
		host.command(g, "option:-1");
		assertEquals("javascript:set_option_flag(0);", AppHost.url(g));
		host.page(g, "http://gp.game.example/game/town.php?rnd=1");
		MediaPlayer bgm = ReflectionHelpers.getField(g, "_bgmPlayer");
		assertTrue(shadowOf(bgm).getDataSource().toString(), shadowOf(bgm).getDataSource().toString().length() > 0);
		// A town page starts track 2.
		assertEquals(2, (int) ReflectionHelpers.getField(g, "_currentBgm"));
		// Flag 1 is stored and stops the music, leaving the player null; flag 0 starts track 2
		// again.
		host.command(g, "option:1");
		assertEquals(1, g.getSharedPreferences("wizardry_pref", 0).getInt("option_flag", 0));
		assertNull(ReflectionHelpers.getField(g, "_bgmPlayer"));
		host.command(g, "option:0");
		assertEquals(2, (int) ReflectionHelpers.getField(g, "_currentBgm"));
		host.command(g, "bgm:1");
		assertEquals(1, (int) ReflectionHelpers.getField(g, "_currentBgm"));
		// A battle page's bgm parameter picks the track, 2 here, over the 1 set by the command.
		host.page(g, "http://gp.game.example/game/battle.php?bgm=2&rnd=1");
		assertEquals(2, (int) ReflectionHelpers.getField(g, "_currentBgm"));
		host.command(g, "se:1");
		SoundPool pool = ReflectionHelpers.getField(g, "soundPool");
		String se = AppHost.storage(g) + "/sound_se1.ogg";
		assertTrue(shadowOf(pool).wasPathPlayed(se));
		shadowOf(pool).clearPlayed();
		// With flag 2, sound effects no longer play, checked against the storage folder's
		// sound_se1.ogg.
		host.command(g, "option:2");
		host.command(g, "se:1");
		assertFalse(shadowOf(pool).wasPathPlayed(se));
		host.command(g, "option:0");
		// onPause releases the player and the sound pool; regaining window focus builds the pool
		// again and prepares track 2.
		g.onPause();
		assertNull(ReflectionHelpers.getField(g, "_bgmPlayer"));
		assertNull(ReflectionHelpers.getField(g, "soundPool"));
		g.onWindowFocusChanged(true);
		assertNotNull(ReflectionHelpers.getField(g, "soundPool"));
		assertEquals(2, (int) ReflectionHelpers.getField(g, "_currentBgm"));
		assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf((MediaPlayer) ReflectionHelpers.getField(g, "_bgmPlayer")).getState());
	}

	@Test
	public void screen() throws Exception {
		FullscreenActivity g = host.play();
		host.command(g, "show_loading");
		assertTrue(g.p_dialogProgress.isShowing());
		host.command(g, "close_loading");
		assertFalse(g.p_dialogProgress.isShowing());
		// footer and overlay get the zoom once they are ready
		shadowOf(g._menuWebView).getWebViewClient().onPageFinished(g._menuWebView, "http://gp.game.example/game/menu_d.php");
		shadowOf(g._overlayWebView).getWebViewClient().onPageFinished(g._overlayWebView, "http://gp.game.example/game/menu.php");
		// set_scale with one value stores it as text and passes it to set_scale in both side
		// views.
		host.command(g, "set_scale:2");
		assertEquals("2", g._zoomScale);
		assertEquals("javascript:set_scale(2);", shadowOf(g._menuWebView).getLastLoadedUrl());
		assertEquals("javascript:set_scale(2);", shadowOf(g._overlayWebView).getLastLoadedUrl());
		// menu_status:1 with two versions shows the footer and passes the option flag, while
		// menu_status:0 hides it and turns back off.
		host.command(g, "menu_status:1:2.0.0:1.0.0");
		assertEquals(View.VISIBLE, g._menuWebView.getVisibility());
		assertEquals("javascript:option_flag=0;", AppHost.url(g));
		host.command(g, "menu_status:0");
		assertEquals(View.GONE, g._menuWebView.getVisibility());
		assertFalse(g._backEnabled);
		// menuopen:0 shows the overlay and calls call_menu in it, and menuopen:1 hides it.
		host.command(g, "menuopen:0");
		assertEquals(View.VISIBLE, g._overlayWebView.getVisibility());
		assertEquals("javascript:call_menu();", shadowOf(g._overlayWebView).getLastLoadedUrl());
		host.command(g, "menuopen:1");
		assertEquals(View.GONE, g._overlayWebView.getVisibility());
		// pasteboardr takes URL-encoded text: %20 becomes a space and %26 an ampersand before the
		// text goes to the clipboard.
		host.command(g, "pasteboardr:a%20b%26c");
		assertEquals("a b&c", ((ClipboardManager) g.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		// Raising the last version from 1.0.0 to 1.0.1 brings the version-up alert.
		host.command(g, "menu_status:1:2.0.0:1.0.1");
		assertTrue(host.log.toString().contains("alert: バージョンアップ / 新しいバージョンがリリースされています [OK]"));
	}

	@Test
	public void olderImageVersionOnThePageRerunsTheSplash() throws Exception {
		FullscreenActivity g = host.play();
		// The request count before the command marks where new requests start.
		int asked = host.server.requests.size();
		host.server.held = true;
		// A first version of 1.0.0, below the 2.0.0 used elsewhere, clears _contentReady, and the
		// next request is the music list again, as at boot.
		host.command(g, "menu_status:1:1.0.0:1.0.0");
		assertFalse(g._contentReady);
		host.server.held = false;
		assertTrue(host.until(g, () -> host.server.requests.size() > asked));
		assertTrue(host.server.requests.get(asked).startsWith("/game/get_bgm_list.php"));
	}
}
