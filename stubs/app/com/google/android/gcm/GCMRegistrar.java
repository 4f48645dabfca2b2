// Stand-in for the push (GCM) client library's registrar: the members that FullscreenActivity
// calls. The push service itself is not rebuilt; register() sends it the usual request intent.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public final class GCMRegistrar {
	static final String PREFERENCES = "com.google.android.gcm";
	private static BroadcastReceiver retryReceiver;

	/** Checks that the device can use the push service. */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8)
			throw new UnsupportedOperationException("Device must be at least API Level 8");
	}

	/** Checks that the manifest declares the push service's permission. */
	public static void checkManifest(Context context) {
		if (context.checkCallingOrSelfPermission("com.google.android.c2dm.permission.RECEIVE") != 0
				&& context.getPackageManager().checkPermission("com.google.android.c2dm.permission.RECEIVE",
						context.getPackageName()) != 0)
			throw new IllegalStateException("Application does not declare the push permission");
	}

	/** Called when the activity ends: stops listening for retries. */
	public static synchronized void onDestroy(Context context) {
		if (retryReceiver != null) {
			context.getApplicationContext().unregisterReceiver(retryReceiver);
			retryReceiver = null;
		}
	}

	/** The stored registration id, or "" when there is none. */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("regId", "");
	}

	static void setRegistrationId(Context context, String regId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("regId", regId).commit();
	}

	/** Asks the push service to register this app for the senders. */
	public static synchronized void register(final Context context, final String... senderIds) {
		if (retryReceiver == null) {
			retryReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					register(c, senderIds);
				}
			};
			context.getApplicationContext().registerReceiver(retryReceiver,
					new IntentFilter("com.google.android.gcm.intent.RETRY"), Context.RECEIVER_NOT_EXPORTED);
		}
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", context.getPackageName());
		intent.putExtra("sender", String.join(",", senderIds));
		context.startService(intent);
	}
}
