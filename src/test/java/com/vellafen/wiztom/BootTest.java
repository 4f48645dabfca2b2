/*
 * Robolectric tests of the checks made when the game activity starts. A device with no Android ID,
 * or with the package the test installs, gets the cannot-play alert and sends no server request. A
 * device with neither stores its unique id and asks for the music list. Each test uses its own
 * AppHost, which is closed after it.
 */
package com.vellafen.wiztom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
	final AppHost host = new AppHost();

	@After
	public void stop() throws Exception {
		host.close();
	}

	/**
	 * After the alert shows, the short sleep gives a late request time to reach the server before
	 * the test asserts that there were none.
	 */
	void assertCannotPlay(FullscreenActivity game) throws Exception {
		host.until(game, () -> host.alert() != null);
		assertTrue(host.log.toString(), host.log.toString().contains("alert: アプリケーションエラー / この端末ではプレイできません [OK]"));
		Thread.sleep(100);
		assertTrue(host.server.requests.isEmpty());
	}

	@Test
	public void deviceWithoutAndroidIdCannotPlay() throws Exception {
		host.device().server();
		// A null Android ID is the case under test, and the stored unique id must stay empty.
		Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		FullscreenActivity game = host.game(null);
		assertCannotPlay(game);
		assertEquals("", game.getSharedPreferences("wizardry_pref", 0).getString("unique_id", ""));
	}

	@Test
	public void deviceWithRootPackageCannotPlay() throws Exception {
		host.device().server();
		PackageInfo su = new PackageInfo();
		su.packageName = "eu.chainfire.newsupersu";
		su.applicationInfo = new android.content.pm.ApplicationInfo();
		su.applicationInfo.packageName = su.packageName;
		shadowOf(host.app.getPackageManager()).installPackage(su);
		assertCannotPlay(host.game(null));
	}

	@Test
	public void cleanDeviceStoresUniqueIdAndAsksForTheList() throws Exception {
		host.device().server();
		// The server is held while the stored id and the splash log are checked, then released
		// before the test looks for the first request.
		host.server.held = true;
		FullscreenActivity game = host.game(null);
		assertEquals("9774d56d682e549c0356938035643809",
				game.getSharedPreferences("wizardry_pref", 0).getString("unique_id", ""));
		assertTrue(host.log.toString().contains("FullscreenActivity: splash"));
		host.server.held = false;
		host.until(game, () -> !host.server.requests.isEmpty());
		assertTrue(host.server.requests.get(0).startsWith(
				"/game/get_bgm_list.php?android=1&unique_id=9774d56d682e549c0356938035643809&req_hash=1"));
	}
}
