/*
 * Robolectric tests of push messaging. GCMIntentService is handed registration and message intents
 * directly, and the tests check the push id kept in prefs and the notification that is posted.
 * They also check that the id goes to the server once per session, and the retry and end buttons
 * after a failed send. The last test covers the retry receiver that the activity registers and
 * removes.
 */
package com.vellafen.wiztom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	final AppHost host = new AppHost();

	@After
	public void stop() throws Exception {
		host.close();
	}

	/** The push service hands GCMIntentService an intent. */
	void push(Intent intent) {
		// The service is built by Robolectric, and onHandleIntent is called through reflection
		// because IntentService declares it protected.
		GCMIntentService service = Robolectric.buildIntentService(GCMIntentService.class, intent).create().get();
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
	}

	SharedPreferences prefs() {
		return host.app.getSharedPreferences("wizardry_pref", 0);
	}

	@Test
	public void registrationUnregistrationAndError() {
		// push_id_regist is filled first to show that a new registration id resets it to empty.
		prefs().edit().putString("push_id_regist", "regist").commit();
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "REG1"));
		assertEquals("REG1", prefs().getString("push_id", null));
		assertEquals("", prefs().getString("push_id_regist", null));
		// An error extra leaves the stored id as it was, and an unregistered extra empties both
		// keys.
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertEquals("REG1", prefs().getString("push_id", null));
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "com.vellafen.wiztom"));
		assertEquals("", prefs().getString("push_id", null));
		assertEquals("", prefs().getString("push_id_regist", null));
	}

	@Test
	public void messagePostsOneNotificationThatOpensTheGame() {
		// Two messages leave one notification, the second replacing the first, so it must show the
		// latest text, the launcher icon and auto-cancel, and open FullscreenActivity.
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "first"));
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "event starts"));
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("event starts", n.tickerText.toString());
		assertEquals("event starts", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).length() > 0);
		assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(FullscreenActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pushIdIsSentOnceWithTheSession() throws Exception {
		FullscreenActivity g = host.play();
		// An id with an empty push_id_regist is waiting to be sent, yet without a session the page
		// load sends nothing.
		prefs().edit().putString("push_id", "REG1").putString("push_id_regist", "").commit();
		host.page(g, "http://gp.game.example/game/town.php?rnd=1");
		assertTrue(host.server.pushIds.isEmpty());
		host.command(g, "regist:H:SID");
		host.page(g, "http://gp.game.example/game/town.php?rnd=2");
		// After regist, the next page sends the session and id and sets push_id_regist to regist;
		// the sleep before the third page's check gives any second send time to arrive.
		assertTrue(host.until(g, () -> "regist".equals(prefs().getString("push_id_regist", ""))));
		assertEquals("[SID:REG1]", host.server.pushIds.toString());
		host.page(g, "http://gp.game.example/game/town.php?rnd=3");
		Thread.sleep(300);
		host.frame(g);
		assertEquals(1, host.server.pushIds.size());
	}

	@Test
	public void failedSendOffersRetryAndEnd() throws Exception {
		FullscreenActivity g = host.play();
		host.command(g, "regist:H:SID");
		prefs().edit().putString("push_id", "REG1").putString("push_id_regist", "").commit();
		// A stopped server makes the send fail with a retry alert; starting it again before the
		// click lets the retry succeed.
		host.server.stop();
		host.page(g, "http://gp.game.example/game/town.php?rnd=1");
		assertTrue(host.until(g, () -> host.log.toString().contains("alert: 通信エラー [リトライ]")));
		host.server();
		host.click(g);
		assertTrue(host.until(g, () -> "regist".equals(prefs().getString("push_id_regist", ""))));
		assertEquals("[SID:REG1]", host.server.pushIds.toString());
		host.server.stop();
		// With the server down again, the test waits until the alert's negative button has text,
		// and pressing it finishes the activity.
		g.registerPushId("REG1");
		assertTrue(host.until(g, () -> host.alert() != null && !host.alert().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString().isEmpty()));
		host.click(g, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(g.isFinishing());
	}

	@Test
	public void startAsksForRegistrationAndDestroyTellsThePushService() throws Exception {
		// The registrar's static retry receiver is cleared first, since a static value outlives a
		// test; play must register exactly one RETRY receiver and onDestroy must remove it.
		ReflectionHelpers.setStaticField(com.google.android.gcm.GCMRegistrar.class, "retryReceiver", null);
		FullscreenActivity g = host.play();
		assertEquals(1, shadowOf(host.app).getRegisteredReceivers().stream()
				.filter(r -> r.getIntentFilter().hasAction("com.google.android.gcm.intent.RETRY")).count());
		g.onDestroy();
		assertFalse(shadowOf(host.app).getRegisteredReceivers().stream()
				.anyMatch(r -> r.getIntentFilter().hasAction("com.google.android.gcm.intent.RETRY")));
	}
}
