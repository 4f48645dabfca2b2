/*
 * Robolectric tests of buying coins through the game's purchase command. The purchase runs through
 * the store in host.store and reaches the server in host.server. The tests check that a paid
 * purchase is consumed, sent, kept in prefs until its alert is confirmed, and tracked. They also
 * cover a purchase left owned before start, cancelled and unverifiable purchases, and a failing
 * server with retry and end buttons.
 */
package com.vellafen.wiztom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.vellafen.wiztom.host.PlayStore;

import it.partytrack.sdk.Track;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	final AppHost host = new AppHost();

	@After
	public void stop() throws Exception {
		host.close();
	}

	static SharedPreferences prefs(FullscreenActivity g) {
		return g.getSharedPreferences("wizardry_pref", 0);
	}

	boolean shows(FullscreenActivity g, String text) throws Exception {
		return host.until(g, () -> host.log.toString().contains("alert: " + text));
	}

	/**
	 * Every purchase test starts from a play with a registered session and one more frame.
	 */
	FullscreenActivity session() throws Exception {
		FullscreenActivity g = host.play();
		host.command(g, "regist:HASH:SID");
		host.frame(g);
		return g;
	}

	@Test
	public void paidPurchaseIsConsumedStoredTrackedAndCredited() throws Exception {
		FullscreenActivity g = session();
		host.page(g, "http://gp.game.example/game/payment_gold.php?rnd=1");
		host.store.setPaid(true);
		// purchase:2 buys the coin3 product, tracked at 600 JPY, and the mask dialog stays up
		// while the flow runs.
		host.command(g, "purchase:2:pay1");
		assertTrue(g.p_dialogMask.isShowing());
		host.purchaseScreen(g);
		assertTrue(host.log.toString(), shows(g, "購入処理が完了しました [OK]"));
		assertTrue(host.store.owned.isEmpty());
		assertEquals(1, host.server.coins.size());
		assertTrue(host.server.coins.get(0).contains("\"productId\":\"com.vellafen.wiztom.coin3\""));
		// The JSON sent to the server is the one kept in purchase_json; the OK click clears it and
		// jumps to the result page.
		assertEquals(prefs(g).getString("purchase_json", ""), host.server.coins.get(0));
		assertTrue(Track.payments.contains("com.vellafen.wiztom.coin3,600.0,JPY,1"));
		host.click(g);
		assertEquals("", prefs(g).getString("purchase_json", "x"));
		assertEquals("javascript:jump_result_page();", AppHost.url(g));
	}

	@Test
	public void ownedPurchaseLeftUnconsumedIsSentOnSetup() throws Exception {
		host.store.setPaid(true);
		// This purchase is finished before the game starts, so it is still owned at setup, where
		// it is sent and consumed.
		host.store.getBuyIntent(3, "com.vellafen.wiztom", "com.vellafen.wiztom.coin1", "inapp", "p");
		host.store.finishPurchase(new Intent());
		FullscreenActivity g = session();
		assertTrue(shows(g, "購入処理が完了しました [OK]"));
		assertTrue(host.store.owned.isEmpty());
		assertEquals(1, host.server.coins.size());
	}

	@Test
	public void refusals() throws Exception {
		FullscreenActivity g = session();
		host.command(g, "purchase:0:pay");
		host.purchaseScreen(g);
		assertTrue(shows(g, "購入エラー / キャンセルしました [OK]"));
		assertEquals("", prefs(g).getString("purchase_json", ""));
		host.click(g);
		// purchase:6 gets the same cancel alert without the store screen being shown.
		host.command(g, "purchase:6:pay");
		assertTrue(shows(g, "購入エラー / キャンセルしました [OK]"));
		host.click(g);
		// data whose signature does not verify
		host.store.setPaid(true);
		host.command(g, "purchase:0:pay");
		Intent data = new Intent();
		int result = host.store.finishPurchase(data);
		// The signature is replaced by one for other data, so verification fails and nothing is
		// sent or stored.
		data.putExtra("INAPP_DATA_SIGNATURE", PlayStore.sign("other data"));
		g.onActivityResult(org.robolectric.Shadows.shadowOf(g).getLastIntentSenderRequest().requestCode, result, data);
		assertTrue(shows(g, "購入エラー / キャンセルしました [OK]"));
		Thread.sleep(300);
		host.frame(g);
		assertTrue(host.server.coins.isEmpty());
		assertEquals("", prefs(g).getString("purchase_json", ""));
	}

	@Test
	public void serverFailureOffersRetryAndEnd() throws Exception {
		FullscreenActivity g = session();
		String json = "{\"productId\":\"com.vellafen.wiztom.coin1\",\"purchaseToken\":\"t\"}";
		// A signature that does not match the stored JSON makes the resend at menu_status fail
		// with a retry alert; a matching one set before the click lets the retry succeed.
		prefs(g).edit().putString("purchase_json", json).putString("purchase_signature", PlayStore.sign("x")).commit();
		host.command(g, "menu_status:1:2.0.0:1.0.0");
		assertTrue(shows(g, "購入エラー [リトライ]"));
		prefs(g).edit().putString("purchase_signature", PlayStore.sign(json)).commit();
		host.click(g);
		assertTrue(shows(g, "購入処理が完了しました [OK]"));
		assertEquals(json, host.server.coins.get(0));
		host.click(g);
		// no answer at all, then the end clears the stored data
		prefs(g).edit().putString("purchase_json", json).commit();
		// With the server stopped, the negative button ends the resend, empties purchase_json and
		// clears _purchasePending.
		host.server.stop();
		g.resendPurchases();
		assertTrue(host.until(g, () -> host.alert() != null && "購入エラー".equals(org.robolectric.Shadows.shadowOf(host.alert()).getTitle())));
		host.click(g, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("", prefs(g).getString("purchase_json", "x"));
		assertFalse(g._purchasePending);
	}
}
