// Stand-in for the tracking SDK: a plain class that keeps what it is told (no tracking server).
package it.partytrack.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Track {
	public static int appId;
	public static String appKey;
	public static final List<String> payments = new ArrayList<String>();

	public static void start(Context context, int id, String key) {
		appId = id;
		appKey = key;
	}

	public static void payment(String item, float price, String currency, int count) {
		payments.add(item + "," + price + "," + currency + "," + count);
	}
}
