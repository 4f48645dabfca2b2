// Stand-in for the app store's in-app billing service, for runs and tests. It answers unpaid (the
// buyer cancels) unless a test's own call to setPaid makes it paid; then it signs the purchase data
// with its own RSA key, lists the purchase as owned until it is consumed, and consumes it.
package com.vellafen.wiztom.host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStore extends IInAppBillingService.Stub {
	public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	private static final KeyPair KEYS;
	static {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			KEYS = g.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private final Context context;
	private boolean paid;
	private String pendingSku, pendingPayload;
	private int orders;
	/** Owned purchases by token: data and signature. */
	public final Map<String, String[]> owned = new LinkedHashMap<>();

	public PlayStore(Context context) {
		this.context = context;
	}

	public static String publicKey() {
		return Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
	}

	/** For a test's own call only: whether the buyer pays. */
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public static String sign(String data) throws Exception {
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(KEYS.getPrivate());
		s.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(s.sign());
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
		pendingSku = sku;
		pendingPayload = payload;
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	/**
	 * What the store's purchase screen hands back to the activity: fills data and returns the
	 * result code. Unpaid, the buyer cancels.
	 */
	public int finishPurchase(Intent data) throws Exception {
		if (!paid || pendingSku == null) {
			data.putExtra("RESPONSE_CODE", 1);
			return Activity.RESULT_CANCELED;
		}
		String token = "token" + (++orders);
		String json = new JSONObject().put("orderId", "order." + orders).put("packageName", context.getPackageName())
				.put("productId", pendingSku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", pendingPayload).put("purchaseToken", token).toString();
		String signature = sign(json);
		owned.put(token, new String[] {json, signature});
		pendingSku = null;
		data.putExtra("RESPONSE_CODE", 0);
		data.putExtra("INAPP_PURCHASE_DATA", json);
		data.putExtra("INAPP_DATA_SIGNATURE", signature);
		return Activity.RESULT_OK;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
		for (String[] p : owned.values()) {
			try {
				skus.add(new JSONObject(p[0]).getString("productId"));
			} catch (Exception e) {
				continue;
			}
			data.add(p[0]);
			signatures.add(p[1]);
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String token) {
		return owned.remove(token) != null ? 0 : 8;
	}
}
