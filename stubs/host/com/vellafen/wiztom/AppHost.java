// The host side of runs and tests (Robolectric plays Android): the device's state as a real device
// has it, the game-server and store stand-ins, activities followed as Android starts them, the main
// looper run task by task, and what each screen shows.
package com.vellafen.wiztom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.TextView;

import com.vellafen.wiztom.host.GameServer;
import com.vellafen.wiztom.host.PlayStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

public class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final PlayStore store = new PlayStore(app);
	public GameServer server;
	public final StringBuilder log = new StringBuilder();
	public boolean print;
	private String lastScreen = "";
	private FullscreenActivity game;

	/** A device as a real one is: an Android ID, a device id, the app installed and signed. */
	public AppHost device() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.signatures = new Signature[] {new Signature("3082010a0282010100")};
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(PlayStore.BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		return this;
	}

	public AppHost server() throws Exception {
		server = new GameServer(PlayStore.publicKey());
		return this;
	}

	/** Ends what a run leaves running: the server and the game's timeout watch. */
	public void close() throws Exception {
		if (server != null)
			server.stop();
		if (game != null && game._watchdogThread != null) {
			game._watchdogRunning = false;
			game._watchdogThread.join(2000);
		}
	}

	/**
	 * Starts the activity that the intent names, as Android would. The server answers only once it
	 * is up, so that each later screen is seen.
	 */
	public Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		if (server != null)
			server.held = true;
		ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
		if (server != null)
			server.held = false;
		if (c.get() instanceof FullscreenActivity)
			game = (FullscreenActivity) c.get();
		show(c.get());
		return c.get();
	}

	/** The launcher's tap on the app's icon, or a link of the app's scheme when uri is given. */
	public Activity launch(String uri) throws Exception {
		Intent i = uri == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri));
		return start(i.setClassName(app, VideoLauncherActivity.class.getName()));
	}

	/** The next activity that the app started, started as Android would; null when none. */
	public Activity next() throws Exception {
		Intent i = shadowOf(app).getNextStartedActivity();
		return i == null || i.getComponent() == null ? null : start(i);
	}

	/** FullscreenActivity started as VideoActivity starts it. */
	public FullscreenActivity game(String queryBbs) throws Exception {
		return (FullscreenActivity) start(new Intent("sendData").setClassName(app, FullscreenActivity.class.getName())
				.putExtra("query_bbs", queryBbs));
	}

	/** The device and server set up and the game on its main page, as the page finished loading. */
	public FullscreenActivity play() throws Exception {
		device().server();
		FullscreenActivity f = game(null);
		if (!until(f, () -> onMainPage(f)))
			throw new AssertionError(log);
		page(f, shadowOf(f._webView).getLastLoadedUrl());
		return f;
	}

	/** The main web view starts and finishes loading the page, as a WebView tells its client. */
	public void page(FullscreenActivity f, String url) {
		android.webkit.WebViewClient client = shadowOf(f._webView).getWebViewClient();
		client.onPageStarted(f._webView, url, null);
		client.onPageFinished(f._webView, url);
		frame(f);
	}

	/** A page's `myfunction:` address, as the main web view hands it to its client. */
	public boolean command(FullscreenActivity f, String command) {
		boolean handled = shadowOf(f._webView).getWebViewClient().shouldOverrideUrlLoading(f._webView, "myfunction:app:" + command);
		frame(f);
		return handled;
	}

	/** Runs the main looper through the next frame (layout included) and notes the screen. */
	public void frame(Activity a) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		show(a);
	}

	/** Where the app stores its images and sounds, as StorageSetupTask chose it. */
	public static java.io.File storage(FullscreenActivity f) {
		return f._use_external_storage ? new java.io.File(android.os.Environment.getExternalStorageDirectory(), f.getPackageName())
				: f.getFilesDir();
	}

	/** The address last asked of the main web view. */
	public static String url(FullscreenActivity f) {
		return shadowOf(f._webView).getLastLoadedUrl();
	}

	/** True once the game's main page is asked of the main web view. */
	public static boolean onMainPage(FullscreenActivity f) {
		return f._contentReady && f._webView != null && shadowOf(f._webView).getLastLoadedUrl() != null;
	}

	/** The store's purchase screen ends, and Android hands its result to the activity. */
	public void purchaseScreen(FullscreenActivity f) throws Exception {
		Intent data = new Intent();
		int result = store.finishPurchase(data);
		f.onActivityResult(shadowOf(f).getLastIntentSenderRequest().requestCode, result, data);
		frame(f);
	}

	/** Clicks the alert's button (positive, or negative when given). */
	public void click(Activity a, int... button) throws Exception {
		alert().getButton(button.length > 0 ? button[0] : AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		show(a);
	}

	/** Runs the main looper task by task, showing each change of screen, until done or 20 s. */
	public boolean until(Activity a, BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			show(a);
			if (done.getAsBoolean())
				return true;
			if (!shadowOf(Looper.getMainLooper()).isIdle())
				shadowOf(Looper.getMainLooper()).runOneTask();
			else
				Thread.sleep(10);
		}
		return false;
	}

	/** Logs (and prints, for a run) what the activity and its dialogs show, when it changed. */
	public void show(Activity a) {
		String s = a.getClass().getSimpleName() + (a.isFinishing() ? " (finished)" : "") + ": " + screen(a);
		AlertDialog d = alert();
		if (d != null)
			s += "\n  alert: " + shadowOf(d).getTitle() + (TextUtils.isEmpty(shadowOf(d).getMessage()) ? "" : " / " + shadowOf(d).getMessage()) + " ["
					+ d.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]";
		if (!s.equals(lastScreen)) {
			lastScreen = s;
			log.append(s).append('\n');
			if (print)
				System.out.println(s);
		}
	}

	/** The alert dialog on screen, or null. */
	public AlertDialog alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? d : null;
	}

	private String screen(Activity a) {
		if (a instanceof VideoActivity)
			return "clip " + shadowOf((android.widget.VideoView) a.findViewById(R.id.videoview_id)).getVideoURIString();
		if (!(a instanceof FullscreenActivity))
			return "launched";
		FullscreenActivity f = (FullscreenActivity) a;
		TextView count = a.findViewById(R.id.editText2);
		if (count != null)
			return "download screen " + count.getText();
		if (f._contentReady && f._webView != null)
			return "main page " + shadowOf(f._webView).getLastLoadedUrl();
		return "splash";
	}
}
