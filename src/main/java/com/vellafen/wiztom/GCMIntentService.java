/*
 * Receives push messages through the GCM base service, registered under
 * FullscreenActivity.senderId, and keeps the push registration id in the wizardry_pref
 * preferences. The "message" extra of each push becomes the ticker and body of a notification that
 * opens FullscreenActivity and disappears when tapped. Registration stores the new id under
 * push_id and empties push_id_regist, while unregistration empties both keys.
 */
package com.vellafen.wiztom;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super(FullscreenActivity.senderId);
	}

	// プッシュされてきたときの処理
	@Override
	protected void onMessage(Context context, Intent intent) {
		// プッシュされてきたときのメッセージを受信
		String message = intent.getStringExtra("message");

		// PendingIntent を作成します。
		Intent i = new Intent(getApplicationContext(), FullscreenActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT means every push reuses the same PendingIntent
		// for FullscreenActivity rather than creating a new one.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, i,	PendingIntent.FLAG_UPDATE_CURRENT);
		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

		// 通知の設定。
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		builder.setContentIntent(pendingIntent);
		builder.setTicker(message);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle("Wizardry～戦乱の魔塔～");
		builder.setContentText(message);
		builder.setLargeIcon(largeIcon);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		// android.app.Notificationを作成します。
		Notification notification = builder.build();
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification id 0 is fixed, so a newer push replaces a notification still on screen
		// instead of adding a second one.
		nm.notify(0, notification);
	}

	@Override
	public void onError(Context context, String errorId) {
	}

	@Override
	public void onRegistered(Context context, String registrationId) {
		// プッシュID保存
		SharedPreferences pref = getSharedPreferences("wizardry_pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("push_id", registrationId);
		editor.putString("push_id_regist", "");
		// commit() writes synchronously, so the id is stored before this callback returns.
		editor.commit();
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		// プッシュIDを消去
		SharedPreferences pref = getSharedPreferences("wizardry_pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("push_id", "");
		editor.putString("push_id_regist", "");
		// Both keys are left as empty strings, not removed.
		editor.commit();
	}
}
