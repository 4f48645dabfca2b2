package com.vellafen.wiztom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebClientsTest {
	final AppHost host = new AppHost();

	@After
	public void stop() throws Exception {
		host.close();
	}

	static WebViewClient client(FullscreenActivity g) {
		return shadowOf(g._webView).getWebViewClient();
	}

	boolean alerted(String text) {
		return host.log.toString().contains("alert: " + text);
	}

	@Test
	public void gamePagesFinishing() throws Exception {
		FullscreenActivity g = host.play();
		host.page(g, "http://gp.game.example/game/story_noreturn.php?rnd=1");
		assertFalse(g._backEnabled);
		assertEquals("javascript:$('#footerGray').css('display', 'block');", shadowOf(g._menuWebView).getLastLoadedUrl());
		host.page(g, "http://gp.game.example/game/town.php?rnd=2");
		assertTrue(g._backEnabled);
		assertEquals("javascript:$('#footerGray').css('display', 'none');", shadowOf(g._menuWebView).getLastLoadedUrl());
		// the footer and overlay are reloaded once after an error
		g._errorShown = true;
		host.page(g, "http://gp.game.example/game/town.php?rnd=3");
		host.page(g, "http://gp.game.example/game/town.php?rnd=4");
		assertEquals(1, shadowOf(g._menuWebView).getReloadInvocations());
		assertEquals(1, shadowOf(g._overlayWebView).getReloadInvocations());
		// the back key goes back through the history where the page allows it
		assertTrue(g.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(AppHost.url(g), AppHost.url(g).startsWith("http://gp.game.example/game/town.php?rnd=3&body_zoom="));
		g._purchasePending = true;
		g.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.frame(g);
		assertFalse(g._purchasePending);
		assertTrue(alerted("購入エラー / キャンセルしました [OK]"));
	}

	@Test
	public void pageOutsideTheGameIsShownAndTheHistoryBegunAgain() throws Exception {
		FullscreenActivity g = host.play();
		host.command(g, "menu_status:1");
		host.page(g, "http://user:secret@help.example/faq.html");
		assertArrayEquals(new String[] {"user", "secret"}, g._webView.getHttpAuthUsernamePassword("help.example", "Admin"));
		assertFalse(g.p_dialogProgress.isShowing());
		assertNull(g._splashImage);
		assertEquals(0, g._menuStatus);
		assertEquals(View.GONE, g._menuWebView.getVisibility());
		host.command(g, "back");
		assertTrue(AppHost.url(g), AppHost.url(g).startsWith("https://gp.game.example/game/index.php?rnd="));
	}

	@Test
	public void loadErrorsAlertAndRetryReloads() throws Exception {
		FullscreenActivity g = host.play();
		client(g).onReceivedError(g._webView, -8, "timeout", "http://gp.game.example/game/town.php");
		host.frame(g);
		assertTrue(alerted("タイムアウトエラー / タイムアウトが発生しました [リトライ]"));
		assertEquals(View.GONE, g._webView.getVisibility());
		host.click(g);
		assertEquals(0, g._pageState);
		assertEquals(1, shadowOf(g._webView).getReloadInvocations());
		client(g).onReceivedError(g._webView, -2, "host", "http://gp.game.example/game/town.php");
		host.frame(g);
		assertTrue(alerted("通信エラー / 通信エラーが発生しました [リトライ]"));
		boolean[] cancelled = {false};
		client(g).onReceivedSslError(g._webView, new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		}, null);
		assertTrue(cancelled[0]);
	}

	@Test
	public void scriptErrorsInTheGamesOwnFilesAlert() throws Exception {
		FullscreenActivity g = host.play();
		android.webkit.WebChromeClient chrome = shadowOf(g._webView).getWebChromeClient();
		g.p_dialogProgress.show();
		chrome.onConsoleMessage(new ConsoleMessage("Uncaught Error: x", "http://ads.example/a.js", 3, ConsoleMessage.MessageLevel.ERROR));
		host.frame(g);
		assertFalse(g.p_dialogProgress.isShowing());
		assertNull(host.alert());
		chrome.onConsoleMessage(new ConsoleMessage("Uncaught Error: x", "http://gp.game.example/game/js/a.js", 3, ConsoleMessage.MessageLevel.ERROR));
		host.frame(g);
		assertTrue(alerted("通信エラー / 通信エラーが発生しました [OK]"));
	}

	@Test
	public void footerAndOverlayClients() throws Exception {
		FullscreenActivity g = host.play();
		WebViewClient footer = shadowOf(g._menuWebView).getWebViewClient(), overlay = shadowOf(g._overlayWebView).getWebViewClient();
		assertTrue(footer.shouldOverrideUrlLoading(g._menuWebView, "myfunction:app:show_loading"));
		assertTrue(overlay.shouldOverrideUrlLoading(g._overlayWebView, "myfunction:app:close_loading"));
		assertFalse(g.p_dialogProgress.isShowing());
		footer.onReceivedError(g._menuWebView, -2, "x", "u");
		host.frame(g);
		assertTrue(alerted("通信エラー / 通信エラーが発生しました [リトライ]"));
		assertEquals(-2, g._pageState);
		host.click(g);
		footer.onReceivedError(g._menuWebView, -2, "x", "u");
		host.frame(g);
		assertNull(host.alert());
		footer.onPageFinished(g._menuWebView, "u");
		assertFalse(g._menuWebViewReady);
		overlay.onReceivedError(g._overlayWebView, -2, "x", "u");
		host.frame(g);
		assertTrue(host.alert() != null);
		host.click(g);
		overlay.onReceivedError(g._overlayWebView, -2, "x", "u");
		host.frame(g);
		assertNull(host.alert());
	}

	@Test
	public void timeoutWatch() throws Exception {
		FullscreenActivity g = host.play();
		host.command(g, "menu_status:1");
		assertEquals(View.VISIBLE, g._menuWebView.getVisibility());
		assertTrue(host.until(g, () -> g._watchdogThread == null));
		host.page(g, "http://gp.game.example/game/town.php?rnd=2");
		assertTrue(g._watchdogRunning);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
		client(g).onLoadResource(g._webView, "http://gp.game.example/game/a.png");
		ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
		Thread.sleep(1200);
		host.frame(g);
		assertNull(host.alert());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		assertTrue(host.until(g, () -> host.alert() != null && g._watchdogThread == null));
		assertTrue(alerted("タイムアウトエラー / リトライしますか? [リトライ]"));
		assertEquals(View.GONE, g._menuWebView.getVisibility());
		host.click(g);
		host.page(g, "http://gp.game.example/game/town.php?rnd=3");
		assertTrue(g._watchdogRunning);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(45));
		assertTrue(host.until(g, () -> host.alert() != null));
		host.click(g);
		host.command(g, "menu_status:1");
		assertFalse(g._watchdogRunning);
	}
}
