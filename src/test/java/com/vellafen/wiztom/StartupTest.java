package com.vellafen.wiztom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.vellafen.wiztom.host.GameServer;
import com.vellafen.wiztom.host.PlayStore;

import it.partytrack.sdk.Track;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	final AppHost host = new AppHost().device();

	@After
	public void stop() throws Exception {
		host.close();
	}

	FullscreenActivity reachMainPage(String query) throws Exception {
		FullscreenActivity game = host.game(query);
		assertTrue(host.log.toString(), host.until(game, () -> AppHost.onMainPage(game)));
		return game;
	}

	@Test
	public void introHandsTheLinkQueryOnOncePerLaunch() throws Exception {
		VideoLauncherActivity.launched = false;
		Activity launcher = host.launch("wiztom://open?bbs=a%20b");
		assertTrue(launcher.isFinishing());
		VideoActivity video = (VideoActivity) host.next();
		assertEquals("a b", video.queryBbs);
		assertTrue(host.launch(null).isFinishing());
		assertNull(shadowOf(host.app).getNextStartedActivity());

		ShadowVideoView clip = shadowOf((VideoView) video.findViewById(R.id.videoview_id));
		assertTrue(clip.getVideoURIString().endsWith("/" + R.raw.loading));
		assertTrue(video.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
		video.onTouchEvent(tap);
		assertNull(shadowOf(host.app).getNextStartedActivity());
		assertFalse(video.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		video.onTouchEvent(tap);
		Intent next = shadowOf(host.app).getNextStartedActivity();
		assertEquals(FullscreenActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("a b", next.getStringExtra("query_bbs"));
		assertTrue(video.isFinishing());

		video.onPause();
		assertEquals(ShadowVideoView.STOP, clip.getCurrentVideoState());
		video.onWindowFocusChanged(true);
		assertEquals(ShadowVideoView.START, clip.getCurrentVideoState());

		// while the game runs a launcher start only finishes; once the game has ended it starts the clip and the game again
		host.server();
		ActivityController<FullscreenActivity> game = Robolectric.buildActivity(FullscreenActivity.class, next).setup();
		assertTrue(host.log.toString(), host.until(game.get(), () -> AppHost.onMainPage(game.get())));
		assertTrue(host.launch(null).isFinishing());
		assertNull(shadowOf(host.app).getNextStartedActivity());
		host.command(game.get(), "delete_user");
		game.destroy();
		host.launch(null);
		VideoActivity again = (VideoActivity) host.next();
		assertNull(again.queryBbs);
		shadowOf((VideoView) again.findViewById(R.id.videoview_id)).getOnCompletionListener().onCompletion(null);
		assertEquals(FullscreenActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void startReadsTheSettingsStoresTheImagesAndShowsTheMainPage() throws Exception {
		host.server();
		FullscreenActivity game = reachMainPage("a b");
		// settings
		assertEquals(PlayStore.publicKey(), FullscreenActivity._publicKey);
		assertEquals("com.vellafen.wiztom.coin6", FullscreenActivity._product_ids[5]);
		assertEquals(6000, FullscreenActivity._product_prices[5]);
		assertEquals(40, game.getSharedPreferences("wizardry_pref", 0).getString("user_hash", "").length());
		assertEquals(1234, Track.appId);
		assertEquals("trackkey", Track.appKey);
		assertEquals(3, game._bgmCount);
		assertEquals("battle.php", game.p_TextBufferBgmMapping.texts[2]);
		assertEquals(1, game.p_TextBufferBgmMapping.counts[2]);
		assertEquals(5, game.imageCount);
		// images
		assertTrue(host.log.toString(), host.log.toString().contains("download screen (5/5)"));
		File dir = AppHost.storage(game);
		assertEquals("file:/dlfiles/2.0.0/image/bg/town.png", new String(Files.readAllBytes(new File(dir, "bg_town.png").toPath())));
		assertEquals("2.1.0", new String(Files.readAllBytes(new File(dir, "image_version").toPath())));
		// startApp
		assertTrue(game.p_dialogMask != null);
		Intent register = shadowOf(host.app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("400100200300", register.getStringExtra("sender"));
		assertEquals(game._webView, game._rootLayout.getChildAt(0));
		assertEquals("https://gp.game.example/game/menu_d.php?android=1", shadowOf(game._menuWebView).getLastLoadedUrl());
		assertEquals("https://gp.game.example/game/menu.php?android=1", shadowOf(game._overlayWebView).getLastLoadedUrl());
		assertEquals(View.VISIBLE, game._webView.getVisibility());
		assertEquals("https://gp.game.example/game/index.php?bbs=a+b", shadowOf(game._webView).getLastLoadedUrl());
	}

	@Test
	public void unreachableServerAlertRetriesTheSplash() throws Exception {
		GameServer.route(1);
		FullscreenActivity game = host.game(null);
		host.until(game, () -> host.alert() != null);
		assertTrue(host.log.toString().contains("alert: 通信エラー / 通信エラーが発生しました [リトライ]"));
		host.server();
		host.click(game);
		assertTrue(host.until(game, () -> AppHost.onMainPage(game)));
	}

	@Test
	public void newerAppVersionAlertOpensTheStorePage() throws Exception {
		host.server();
		host.server.data.setProperty("app_version", "1.0.1");
		FullscreenActivity game = host.game(null);
		host.until(game, () -> host.alert() != null);
		assertTrue(host.log.toString().contains("alert: バージョンアップ / 新しいバージョンがリリースされています [OK]"));
		host.click(game);
		assertTrue(game.isFinishing());
		assertEquals("market://details?id=com.vellafen.wiztom", shadowOf(host.app).getNextStartedActivity().getDataString());
	}

	@Test
	public void fileTheServerLacksAlertsAndLeavesNoImageVersion() throws Exception {
		host.server();
		host.server.files.remove("bg/town.png");
		FullscreenActivity game = host.game(null);
		host.until(game, () -> host.alert() != null);
		assertTrue(host.log.toString().contains("alert: 通信エラー / 通信エラーが発生しました [リトライ]"));
		assertFalse(new File(AppHost.storage(game), "image_version").exists());
	}

	@Test
	public void newerImageMajorVersionClearsTheStoredFiles() throws Exception {
		host.server();
		host.app.getSharedPreferences("wizardry_pref", 0).edit().putString("unique_id", "9774d56d682e549c0356938035643809").commit();
		File stale = new File(host.app.getFilesDir(), "old.png");
		for (File dir : new File[] {host.app.getFilesDir(), new File(Environment.getExternalStorageDirectory(), host.app.getPackageName())}) {
			dir.mkdirs();
			try (FileOutputStream out = new FileOutputStream(new File(dir, "image_version"))) {
				out.write("1.9.0".getBytes());
			}
			new File(dir, "old.png").createNewFile();
		}
		FullscreenActivity game = reachMainPage(null);
		assertFalse(new File(AppHost.storage(game), "old.png").exists());
		assertTrue(host.log.toString().contains("download screen (5/5)"));
		assertEquals("2.1.0", new String(Files.readAllBytes(new File(AppHost.storage(game), "image_version").toPath())));
	}

	@Test
	public void emptyImageVersionFileCountsAsNoVersion() throws Exception {
		host.server();
		for (File dir : new File[] {host.app.getFilesDir(), new File(Environment.getExternalStorageDirectory(), host.app.getPackageName())}) {
			dir.mkdirs();
			new File(dir, "image_version").createNewFile();
		}
		FullscreenActivity game = reachMainPage(null);
		assertEquals("2.1.0", new String(Files.readAllBytes(new File(AppHost.storage(game), "image_version").toPath())));
	}

	@Test
	public void directStartSkipsTheImageCheck() throws Exception {
		host.server();
		host.server.data.setProperty("settings_head", "0_0_0_0");
		host.server.data.setProperty("direct_start", "1");
		FullscreenActivity game = reachMainPage(null);
		assertFalse(host.log.toString().contains("download screen"));
		assertArrayEquals(new Object[0], host.server.requests.stream().filter(r -> r.startsWith("/dlfiles")).toArray());
	}
}
