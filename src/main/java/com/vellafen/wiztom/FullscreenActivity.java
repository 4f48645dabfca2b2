/*
 * Runs a full-screen game whose screens are web pages, and connects those pages to native sound,
 * storage, push and billing. There are three WebViews: the main page, a footer menu and an overlay
 * menu. Pages send colon-separated commands to handleCommand, which navigates, stores session
 * data, plays music and sound effects from local files, toggles the menus and starts purchases.
 * onCreate builds a persistent unique id and runs verifyChecksum, which shows the splash screen
 * and starts BgmListLoader. startApp, once called, registers for GCM, builds the WebViews and
 * loads the index page. Sounds are released in onPause and reloaded when window focus returns,
 * with the paused track kept in _pendingBGM.
 */
package com.vellafen.wiztom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gcm.GCMRegistrar;
import com.vellafen.wiztom.billing.Base64;
import com.vellafen.wiztom.billing.BillingHelper;
import com.vellafen.wiztom.billing.Purchase;
import com.vellafen.wiztom.billing.PurchaseCompletionListener;
import com.vellafen.wiztom.billing.QueryInventoryListener;
import com.vellafen.wiztom.billing.PurchaseResultListener;
import com.vellafen.wiztom.billing.SignatureVerifier;

import it.partytrack.sdk.Track;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class FullscreenActivity extends Activity {

	/**
	 * Tag used for every logger call in this class.
	 */
	private static final String APP_NAME = "MyApplication";
	private final String BUILD_DATE = "2013/07/29 17:35:07";
	private final String BASE_URL = "http://gp.game.example/game/";
	private final String SECURE_BASE_URL = "https://gp.game.example/game/";
	String image_base_url = "http://sp-img.game.example/";
	/**
	 * Entry page, loaded by startApp, by openExternal, and again when set_scale reports a zoom of
	 * 0.
	 */
	final String URL_INDEX = SECURE_BASE_URL + "index.php";
    final String URL_GET_BGM_LIST = SECURE_BASE_URL+"get_bgm_list.php?android=1";
    final String URL_ADD_COIN = SECURE_BASE_URL+"add_coin_sequence_android.php?session_id=";
    final String URL_REGIST_PUSH = SECURE_BASE_URL+"regist_push_id.php?session_id=";

    /**
     * Packages whose installation makes verifyChecksum refuse to run the game.
     */
    private final String[] MALWARE_PACKAGE_NAME_LIST = new String[] {
            "com.noshufou.android.su",
            "eu.chainfire.newsupersu"
    };
    /**
     * Must equal the sum of the bytes of every name in MALWARE_PACKAGE_NAME_LIST, so editing that
     * list requires recomputing this value, or verifyChecksum shows the refusal alert.
     */
    private final int CHECK_CODE = 4681;
    boolean _first_run = false;

    final int TIMEOUT_TERM = 30000;
    public static String senderId = "";

    /**
     * Indexed 0 to 5. The purchase command's product index selects an entry here, and
     * onPurchaseResult matches a SKU against all six.
     */
    static String[] _product_ids = new String[6];
    static int[] _product_prices = new int[6];
    /**
     * Passed to BillingHelper and to SignatureVerifier.verifyPurchase to check purchase
     * signatures.
     */
    static String _publicKey = "";
    String _uniqueId;
    /**
     * First 16 characters of _uniqueId, set in onCreate and used as the AES key by decrypt.
     */
    private String _aesKey = "";
    String _userHash;
    String _currentVersion;
    /**
     * Prefixed with "0" when the telephony device id is available, otherwise "1" plus the build
     * serial.
     */
    private String _deviceId;
    String _imageUrl;
    String _urlScheme;
    String _indexUrl;
    /**
     * Request code given to launchPurchaseFlow; onActivityResult treats any other code as a failed
     * purchase.
     */
    private final int REQUEST_PURCHASE = 1234253142;
	/**
	 * Selects whether sound files are read from external storage or from the app's private files
	 * directory.
	 */
	boolean _use_external_storage = false;
	/**
	 * Becomes true on the first menu_status command; navigate only snapshots the old page after
	 * that.
	 */
	boolean _menuReady = false;
	/**
	 * Set by set_scale state 1. While true, dispatchTouchEvent drops move events, and on Jelly
	 * Bean or later navigate leaves the snapshot image empty.
	 */
	boolean _touchBlocked = false;
	/**
	 * Appended as session_id by navigate; resendPurchases does nothing while this is null.
	 */
	String _sessionId = null;
	ImageDownloadTask _image_download_task = null;
	boolean _zoomFallback = false;

	int _loadCount = 0;
	String[] _imageFiles = new String[2048];
	/**
	 * When this contains "/set_", navigate takes no snapshot and set_scale skips the fade
	 * animation.
	 */
	String _lastUrl = null;
	/**
	 * Zero turns off the payment and start tracking calls.
	 */
	int _partyTrackAppId = 0;
	String _partyTrackAppKey;
	/**
	 * File stream whose descriptor feeds _bgmPlayer. stopBgm closes it only after the player is
	 * released.
	 */
	FileInputStream _stream = null;
	private MediaPlayer _bgmPlayer = null;
	/**
	 * Id of the track loaded into _bgmPlayer, or -1 when none is loaded.
	 */
	private int _currentBgm = -1;
	public int _bgmCount ;
	private boolean _looping;
	/**
	 * Track to resume when music is re-enabled or focus returns; -1 means none.
	 */
	private int _pendingBGM = -1;
	/**
	 * Sound ids indexed 1 to _seCount; index 0 is never loaded.
	 */
	private int[] _seSoundIds;
	private SoundPool soundPool;
	private boolean _paused = false;
	private final int _seCount = 22;
	FullscreenWebView _webView;
	WebView _overlayWebView;
	WebView _menuWebView;
    Time _startTime = new Time();
    Time _watchdogStart = new Time();
    TimeoutThread _watchdogThread = null;
    public int _pageState;

	/**
	 * Image layered above the main WebView: either the download background or a snapshot of the
	 * previous page, which set_scale fades out.
	 */
	ImageView _splashImage;
	private Bitmap _bitmap;

    /**
     * Footer state from menu_status; 0 hides the footer, and showAlert with error code 1 also
     * forces it to 0.
     */
    public int _menuStatus;
    Time _reloadCheckTime = new Time();

    boolean _hardwareDisabled;
	boolean _contentReady = false;

	/**
	 * When true, the next menu_status runs setupStorage instead of processing the status.
	 */
	boolean _menuClosePending;

	/**
	 * Page history consumed by the back and reload commands and the Back key.
	 */
	StringStack _urlHistory = new StringStack(this);

	/**
	 * 1 while the overlay menu is open; navigate and menuopen close it and reset this to 0.
	 */
	public int _menuOpenState;

    private ReloadThread _reloadThread = null;

    Time _lastWatchdogTime = new Time();
	/**
	 * Bottom-aligned container holding the footer WebView, re-added by every createWebView call.
	 */
	private LinearLayout _menuContainer = null;

	DebugLogger logger;

	BillingHelper _billingHelper;
	boolean _purchasePending = false;

	QueryInventoryListener p_CallbackPurchase = new PurchaseCallback(this);
	private PurchaseResultListener _purchaseResultListener = new PurchaseResultHandler(this);
	PurchaseCompletionListener _purchaseCompletionListener = new InventoryQueryHandler(this);

    int _screenWidth;
	/**
	 * Both flags are cleared by createWebView; set_scale pushes the scale only to menus whose flag
	 * is set.
	 */
	boolean _menuWebViewReady = false;
	boolean _overlayReady = false;

    FrameLayout _rootLayout = null;
	/**
	 * Maps URL fragments to track ids; playBgmForUrl reads its texts, ids and counts arrays up to
	 * _bgmCount.
	 */
	TextBuffer p_TextBufferBgmMapping = new TextBuffer(this);

	/**
	 * Zoom value text taken from the first usable set_scale command and appended to game URLs as
	 * body_zoom.
	 */
	public String _zoomScale;
	private View.OnLongClickListener p_OnLongClickListenerNoOp = new NoOpLongClickListener(this);

	WebViewClient _mainWebViewClient = new MainWebViewClient(this);
	WebChromeClient _mainChromeClient = new MainChromeClient(this);
	WebViewClient _footerWebViewClient = new FooterWebViewClient(this);
	WebChromeClient _footerChromeClient = new FooterChromeClient(this);
	WebChromeClient _overlayChromeClient = new MenuChromeClient(this);
	WebViewClient _overlayWebViewClient = new PageWebViewClient(this);

	/**
	 * Cleared by purchase, session_request and showSplash; set at the end of an animated
	 * set_scale.
	 */
	boolean _scaleApplied = false;
	boolean _backEnabled;
	boolean _errorShown = false;
	boolean _watchdogRunning;

	/**
	 * Guards showAlert so only one alert is queued at a time.
	 */
	boolean alertShowing;
	String alertMessage;
	String alertTitle;

    /**
     * Progress indicator anchored bottom-right; the mask dialog covers the screen during a
     * purchase.
     */
    Dialog p_dialogProgress;
    Dialog p_dialogMask;

	String latestVersion;
	String extraInfo;
	String localImageVersion;
	int imageCount;
	boolean directStart;
	boolean showMenu;
	boolean loadError;
	boolean mainActive;
	boolean pageLoading;
	boolean suppressProgress;
	boolean reloadRunning;


	/**
	 * Persists the purchase before anything else, so resendPurchases can retry verification later,
	 * then starts PurchaseVerifyTask with the raw JSON and signature. The mask dialog stays up and
	 * _purchasePending stays true while verification runs.
	 */
	void onPurchaseResult(Purchase purchase)
    {
        _purchasePending = true;
        if (!p_dialogMask.isShowing())
            p_dialogMask.show();
        String signature = purchase.getSignature();
        String json = purchase.getOriginalJson();
        logger.logLong("billing", "json:" + json);
        SharedPreferences.Editor editor = getSharedPreferences("wizardry_pref", MODE_PRIVATE).edit();
        editor.putString("purchase_json", json);
        editor.putString("purchase_signature", signature);
        editor.commit();
        // report the sale to Partytrack when tracking is configured
        if (_partyTrackAppId != 0)
        {
            // Checks all six product slots and reports a match with its price in yen and quantity
            // 1.
            for (int i = 0; i < 6; i++)
            {
                if (purchase.getSku().equals(_product_ids[i]))
                    Track.payment(_product_ids[i], _product_prices[i], "JPY", 1);
            }
        }
        new PurchaseVerifyTask(this, json, signature).execute(0);
    }

	/**
	 * Loads a URL in a fresh main WebView. Game-server URLs get a snapshot of the old page laid
	 * over the new one, plus rnd, session_id and body_zoom query parameters. URLs containing
	 * "safari:" go to the external browser instead. Other URLs load unchanged.
	 */
	private void navigate(String url) {
		// Restarts the load counter for the new page.
		_loadCount = 0;
		if (_menuOpenState == 1) {
			_overlayWebView.setVisibility(View.GONE);
			_webView.requestFocus();
			_menuOpenState = 0;
		}
		_webView.stopLoading();

		if (url.indexOf("safari:") != -1) {

			openExternal(url);
		} else {
            // Only URLs on the game server get the snapshot and the extra query parameters.
            if(url.indexOf(BASE_URL) != -1 || url.indexOf(SECURE_BASE_URL) != -1)
            {
                boolean drawRound = true;
                if(_lastUrl != null)
                    if(_lastUrl.indexOf("/set_") != -1)
                    {
                        drawRound = false;
                    }


                // capture the current page (with footer) as an image to fade out over the new page
                if(_menuReady && drawRound){
                    if(_splashImage != null)
                    {
                        _splashImage.setImageBitmap(null);
                        _splashImage = null;
                    }
                    _bitmap = null;

                    _webView.setDrawingCacheEnabled(true);
                    _bitmap = _webView.getDrawingCache().copy(Bitmap.Config.ARGB_8888, true);
                    if(_menuStatus != 0)
                    {
                        _menuWebView.setDrawingCacheEnabled(true);
                        Bitmap footerCache = _menuWebView.getDrawingCache().copy(Bitmap.Config.ARGB_8888, true);
                        _menuWebView.setDrawingCacheEnabled(false);
                        // Places the footer at the bottom of the page image. For example, an
                        // 800-pixel page with a 120-pixel footer draws the footer at y = 680.
                        int fromTop = _bitmap.getHeight()-footerCache.getHeight();
                        Canvas mergedImage = new Canvas(_bitmap);
                        mergedImage.drawBitmap(footerCache, 0f, fromTop, null);
                    }
                    _webView.setDrawingCacheEnabled(false);
                    _splashImage = new ImageView(getBaseContext());
                    // On Jelly Bean and later, while touch is blocked, the image view is created
                    // but left without a bitmap.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && _touchBlocked) {}
                    else
                    {
                        _splashImage.setImageBitmap(_bitmap);
                    }
                }

                // Destroys the old main view and re-adds all layers, including the new snapshot
                // view above the new page.
                createWebView();


                // Adds a cache-busting timestamp unless one is present. For example, "shop.php"
                // becomes "shop.php?rnd=<current millis>", and then gets "&session_id=..." and
                // "&body_zoom=..." below.
                if (url.indexOf("rnd=") == -1)
                {
                    // add random and session if necessary
                    if(url.indexOf('?') == -1)
                    {
                        url += "?";
                    }
                    else
                    {
                        url += "&";
                    }
                    Date date = new Date();
                    url += "rnd="+date.getTime();
                }

                // Uses "&" on the assumption that the rnd step has already started a query string.
                if((_sessionId != null) && (url.indexOf("session_id") == -1))
                {
                    url += "&session_id="+_sessionId;
                }
                if(url.indexOf("body_zoom") == -1)
                {
                    url += "&body_zoom="+ _zoomScale;
                }
            }

			logger.logLong(APP_NAME, "url load request:"+url);
			_webView.loadUrl(url);

		}
	}


	/**
	 * Removes from the given list every permission this package declares, leaving those that are
	 * missing. Returns null when an argument is null or the package cannot be found. The list is
	 * modified in place.
	 */
	private static List missingPermissions(Context context, List permissions) {
        if (context == null || permissions == null)
            return null;
        try {
            PackageInfo pkgInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] reqArray = pkgInfo.requestedPermissions;
            if (reqArray != null)
            {
				for (String i : reqArray)
                {
                    permissions.remove(i);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            permissions = null;
        }
        return permissions;
    }


    /**
     * Copies the array into an ArrayList because the list from Arrays.asList has a fixed size and
     * would reject remove.
     */
    private static List missingPermissions(Context context, String[] array) {
        return missingPermissions(context, new ArrayList(Arrays.asList(array)));
    }


	/**
	 * Creates the progress and mask dialogs if they are absent, registers for GCM, switches to the
	 * main layout, builds the WebViews and sounds, then loads the index page. Each GCM step is
	 * wrapped separately, so a failure is logged and startup continues.
	 */
	public void startApp()
	{
        if (p_dialogProgress == null)
        {
            p_dialogProgress = new Dialog(this, R.style.dialog_style);
            WindowManager.LayoutParams lp =
                    p_dialogProgress.getWindow().getAttributes();
            lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;

            p_dialogProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            p_dialogProgress.setContentView(R.layout.custom_progress_dialog);
            p_dialogProgress.setCancelable(false);
            p_dialogProgress.show();
        }

        if (p_dialogMask == null)
        {
            p_dialogMask = new Dialog(this, R.style.dialog_style);
            p_dialogMask.requestWindowFeature(Window.FEATURE_NO_TITLE);
            p_dialogMask.setContentView(R.layout.custom_mask_dialog);
            p_dialogMask.setCancelable(false);
        }
        try {
            GCMRegistrar.checkDevice(this);
        } catch (Exception ex) {
            logger.logLong(APP_NAME, "Exeception : " + ex);
        }
        try {
            GCMRegistrar.checkManifest(this);
        } catch (Exception ex) {
            logger.logLong(APP_NAME, "Exeception : " + ex);
        }
        try {
            String regId = GCMRegistrar.getRegistrationId(this);
            // Registers only when no registration id is stored yet.
            if (regId.equals("") )
            {
              GCMRegistrar.register(this, senderId);
            }
        } catch (Exception ex) {
            logger.logLong(APP_NAME, "Exeception : " + ex);
        }
		setContentView(R.layout.activity_fullscreen);
		_contentReady = true;
		_rootLayout = (FrameLayout)findViewById(R.id.frameLayoutMain);

		initWebViews();
		initSounds();
		if (_partyTrackAppId != 0)
			Track.start(getApplicationContext(), _partyTrackAppId, _partyTrackAppKey);

        _webView.setVisibility(android.view.View.VISIBLE);
        String url_index = new String(URL_INDEX);
        String query_bbs = getIntent().getStringExtra("query_bbs");
        logger.logLong(APP_NAME, "Query_bbs:"+query_bbs);
        // A "query_bbs" extra from the launching intent is URL-encoded as UTF-8, so "a b" becomes
        // "?bbs=a+b".
        if(query_bbs != null)
        {
            try
            {
                url_index += "?bbs="+URLEncoder.encode(query_bbs, "UTF-8");
            }catch(Exception ex){}
        }
		_webView.loadUrl(url_index);
		logger.logLong(APP_NAME, "url_index:"+url_index);
	}

	/**
	 * Billing setup is asynchronous; its outcome is delivered to ResponseHandler. It is called
	 * after the regist and session_start commands.
	 */
	private void initBilling() {
		_billingHelper = new BillingHelper(this, _publicKey);
		_billingHelper.enableDebugLogging(true);
		_billingHelper.startSetup(new ResponseHandler(this));
	}


	/**
	 * Splits the command on ':'. Token 2 is the command name and tokens 3 onward are its
	 * arguments; tokens 0 and 1 are not read. For example, "a:b:bgm:3" plays track 3 looping.
	 * Commands whose arguments may contain ':' (jump) are split differently below.
	 */
	final void handleCommand(String command)
	{
        String[] com_arr = command.split(":" );
		logger.logLong(APP_NAME, "cmd:"+command);
        if(com_arr[2].equals("purchase"))
        {
            _scaleApplied = false;
            purchase(Integer.parseInt(com_arr[3]), com_arr[4]);
        } else if(com_arr[2].equals("regist") )
        {
            _userHash = com_arr[3];
            SharedPreferences settings = getSharedPreferences("wizardry_pref", MODE_PRIVATE);
            settings.edit().putString("user_hash", _userHash).commit();

            _sessionId = new String(com_arr[4]);
			initBilling();
        } else if(com_arr[2].equals("delete_user") )
        {
            // Clears every stored preference, including the unique id and any stored purchase,
            // then closes the activity.
            getSharedPreferences("wizardry_pref", MODE_PRIVATE).edit().clear().commit();
            finish();
        } else if(com_arr[2].equals("session_start") )
        {
			_sessionId = com_arr[3];
            String url_index = com_arr[4];
            // A target without "http" is treated as relative to the secure base URL.
            if(url_index.indexOf("http") == -1)
                url_index = SECURE_BASE_URL+url_index;
            navigate(url_index);
            initBilling();
        } else if(com_arr[2].equals("session_request") )
        {
            _scaleApplied = false;
            // Hands the stored user hash and unique id to the page's request_session function.
            _webView.loadUrl("javascript:request_session(\""+_userHash+"\",\""+_uniqueId+"\");");
        } else if(com_arr[2].equals("option") )
        {
            // Bit 1 of the option flag turns music off and bit 2 turns sound effects off. A value
            // of -1 only sends the stored flag back to the page.
            int pref = Integer.parseInt(com_arr[3]);
            SharedPreferences settings = getSharedPreferences("wizardry_pref", MODE_PRIVATE);

            int flag = settings.getInt("option_flag", 0);
            if(pref == -1)
            {
                _webView.loadUrl("javascript:set_option_flag("+flag+");");
            }else {
                settings.edit().putInt("option_flag" , pref).commit();
                // Music switched from off to on resumes the pending track. For example, flag 1
                // changed to pref 0 plays _pendingBGM. Music switched from on to off first saves
                // the current track as pending.
                if(((flag & 1) != 0) && ((pref & 1) == 0))
                {
                    playBgm(_pendingBGM,_looping);
                }else
                if(((flag & 1) == 0) && ((pref & 1) != 0))
                {
                    _pendingBGM = _currentBgm;
                    stopBgm();
                }
            }
        } else if(com_arr[2].equals("reload") )
        {
            // Reloads the latest history entry with a fresh rnd value. For example,
            // "a.php?rnd=5&x=1" splits the text after "rnd=" into ["5","x=1"] and becomes
            // "a.php?rnd=<now>&x=1", so navigate adds no second rnd.
            String url = _urlHistory.pop();
            if (url != null)
            {
                int idx = url.indexOf("rnd=");
                if (idx == -1)
                {
                    url += (url.indexOf('?') == -1 ? "?" : "&") + "rnd="+System.currentTimeMillis();
                }
                else
                {
                    String [] params = url.substring(idx+4).split("&");
                    url = url.substring(0, idx+4)+System.currentTimeMillis();
                    for (int i=1; i<params.length; ++i)
                        url += "&"+params[i];
                }
                navigate(url);
            }
        } else if(com_arr[2].equals("show_loading") )
        {
            p_dialogProgress.show();
        } else if(com_arr[2].equals("close_loading") )
        {
            if(p_dialogProgress.isShowing()) p_dialogProgress.hide();
            }
        else if(com_arr[2].equals("script_unique"))
		{
			// Calls the page function named in token 3 with the string "&unique_id=" followed by
			// the unique id.
			_webView.loadUrl("javascript:"+com_arr[3]+"(\"&unique_id="+_uniqueId+"\");");
		}
		else if(com_arr[2].equals("pasteboardr"))
		{
            try {
                // Decodes the URL-encoded text and puts it on the clipboard; any failure is
                // ignored.
                String c = URLDecoder.decode(com_arr[3], "UTF8");
                ClipboardManager clipboarad = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                clipboarad.setText(c);
            } catch(Exception e){}
        } else if(com_arr[2].equals("watchdog") )
        {
            // Records the time of the page's latest heartbeat.
            _lastWatchdogTime.setToNow();
        } else if(com_arr[2].equals("jump") )
        {
            // Splitting on "jump:" keeps any colons inside the target URL intact.
            String[] split_url = command.split("jump:");
			if(split_url[1].indexOf("undefined") != -1)
            {
				// A target containing "undefined" shows the raw text only when BASE_URL lacks the
				// expected host fragment; otherwise it shows a generic communication error. Error
				// code 1 also hides the footer.
				if(BASE_URL.indexOf("p.game.example") == -1) showAlert("内部エラー", split_url[1], false, 1);
				else
					showAlert("通信エラー", "通信エラーが発生しました", false, 1);
			} else
			{
                String url_index = split_url[1];
                if(url_index.indexOf("http") == -1)
                    url_index = SECURE_BASE_URL+url_index;
                _zoomFallback = false;
                navigate(url_index);
			}
        } else if(com_arr[2].equals("set_scale") )
        {
            logger.logLong(APP_NAME, "set_scale:"+com_arr[3]);
            _webView.setVisibility(android.view.View.VISIBLE);
            // scale may changed at js
            if(_zoomScale == null)
            {
                _zoomScale = com_arr[3];
                if(_zoomScale.equals("0"))
                {
                    _zoomScale = null;
					_webView.loadUrl(URL_INDEX);
                    return;
                }
            }
            // for adjust webview scale by js result
            _touchBlocked = false;
            if(_overlayReady)
	            _overlayWebView.loadUrl("javascript:set_scale("+ _zoomScale +");");
            if(_menuWebViewReady)
	            _menuWebView.loadUrl("javascript:set_scale("+ _zoomScale +");");
            // Applies the same zoom to the main page body, after the footer and overlay receive it
            // through their set_scale functions.
            _webView.loadUrl("javascript:document.body.style.zoom = "+_zoomScale+";");

            boolean animate = true;
            if(_lastUrl != null)
                if(_lastUrl.indexOf("/set_") != -1)
                {
                    animate = false;
                }

            if(animate)
            {
                // State 1 in token 4 blocks touch moves. Before Honeycomb it also turns on
                // _zoomFallback once, if the scale has not yet been applied.
                if(com_arr.length >= 5)
                {
                   int state = Integer.parseInt(com_arr[4]);
                    if(state == 1)
                    {
                        _touchBlocked = true;
                        if (( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) && !_zoomFallback && !_scaleApplied)
                            _zoomFallback = true;
                    }
                }
                if(_splashImage != null)
                {

                    // Fades out the snapshot over 100 ms; fill-after keeps it invisible once the
                    // animation ends.
                    Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fadeout);
                    AnimationSet s = new AnimationSet(true);
                    s.addAnimation(anim);
                    s.setFillAfter(true);
                    s.setDuration(100);
                    s.setAnimationListener(new AnimationEndListener(this));
                    _splashImage.startAnimation(s);
                }

			if (p_dialogProgress.isShowing())
	            p_dialogProgress.hide();
                _scaleApplied = true;
            }
        }else if(com_arr[2].equals("back") )
        {
            // The first pop discards the current page's entry and the second yields the previous
            // page.
            _urlHistory.pop();
			String url = _urlHistory.pop();
            if (url != null)
			        navigate(url);
        } else if(com_arr[2].equals("bgm") )
        {
            String bgm = com_arr[3];
            // Pages may send "undefined" when no track is set; that case is ignored.
            if(!bgm.equals("undefined"))
                playBgm(Integer.parseInt(bgm), true);
        } else if(com_arr[2].equals("se") )
        {
            String bgm = com_arr[3];
            if(!bgm.equals("undefined"))
                playSe(Integer.parseInt(bgm));
        } else if(com_arr[2].equals("menu_status") )
        {
			if(_menuClosePending) {
				_menuClosePending = false;

				setupStorage();

			}
			else {
				_watchdogRunning = false;
				int status = Integer.parseInt(com_arr[3]);
				_menuReady = true;
                _menuStatus = status;
				if (com_arr.length >= 5) {
					// Compares the major version numbers before the first '.'. For example, local
					// "3.2" against server "2.9" gives 3 and 2; a server value lower than the
					// local one returns to the splash screen.
					int v1 = Integer.parseInt(_currentVersion.substring(0, _currentVersion.indexOf('.')));
					int v2 = Integer.parseInt(com_arr[4].substring(0, com_arr[4].indexOf('.')));
					if (v2 < v1) {
						showSplash();
						return;
					}
                    //check version up
                    PackageInfo pInfo = null;
                    try {
                        pInfo = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
                    } catch (PackageManager.NameNotFoundException e) {
                        finish();
                        return;
                    }
                    String version = new String(pInfo.versionName);
                    String[] current_version = version.split("\\.");
                    if(com_arr.length >= 6) {
                        String[] latest_version = com_arr[5].split("\\.");
                        // Weights the three version parts as 10000, 100 and 1. For example,
                        // "1.2.3" gives 10203 and "1.10.0" gives 11000, which is greater, so the
                        // version-up alert (code 4) is shown. Both strings need at least three
                        // numeric parts.
                        int current = (10000 * Integer.parseInt(current_version[0])) + (100 * Integer.parseInt(current_version[1])) + Integer.parseInt(current_version[2]);
						int latest = (10000 * Integer.parseInt(latest_version[0])) + (100 * Integer.parseInt(latest_version[1])) + Integer.parseInt(latest_version[2]);
                        if (current < latest )
                        {
							showAlert("バージョンアップ", "新しいバージョンがリリースされています", false, 4);
                            return;
                        }
                    }

					// Retries verification of any stored purchase once the version checks pass.
					resendPurchases();

                }

//if menu status is 0 hide footer menu
                if(_menuStatus == 0)
                {
                    _backEnabled = false;
                    runOnUiThread(new HideViewRunnable(this));
                }
                else
                {
                    runOnUiThread(new ShowViewRunnable(this));
                }
                SharedPreferences settings = getSharedPreferences("wizardry_pref", MODE_PRIVATE);
                int flag = settings.getInt("option_flag", 0);
                // Exposes the stored option flag to the page as a global variable.
                _webView.loadUrl("javascript:option_flag="+flag+";");

            }
        } else if(com_arr[2].equals("menuopen") )
        {
            // Argument 0 opens the overlay and calls its enable_touch and call_menu functions. Any
            // other value closes the overlay only if it is open.
            if(Integer.parseInt(com_arr[3]) == 0)
            {
                _overlayWebView.setVisibility(android.view.View.VISIBLE);
				_overlayWebView.loadUrl("javascript:enable_touch();");
                _overlayWebView.loadUrl("javascript:call_menu();");
                _menuOpenState = 1;
            }else if(_menuOpenState == 1)
            {
                _overlayWebView.setVisibility(android.view.View.GONE);

                _webView.requestFocus();
                _menuOpenState = 0;
            }
        }

	}

	/**
	 * Base64-decodes the input and decrypts it with AES/ECB/PKCS5Padding, using the
	 * platform-default bytes of _aesKey. A 16-character ASCII key gives a 128-bit key. Any failure
	 * returns null.
	 */
	final String decrypt(String hash) {
		SecretKeySpec skeySpec = new SecretKeySpec(_aesKey.getBytes(), "AES");
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			byte[] original = cipher.doFinal(Base64.decode(hash));
			return new String(original);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Re-sends the purchase stored by onPurchaseResult for verification. It needs a session id,
	 * and an empty stored JSON means there is nothing to send.
	 */
	final void resendPurchases() {
		if (_sessionId != null) {
            SharedPreferences settings = getSharedPreferences("wizardry_pref", MODE_PRIVATE);
            String json = settings.getString("purchase_json", "");
            String signature = settings.getString("purchase_signature", "");
            if(!json.equals("")) {
                final PurchaseVerifyTask task = new PurchaseVerifyTask(this, json, signature);
                task.execute(0);
            }
        }
	}

	/**
	 * Throws StringIndexOutOfBoundsException when the id is shorter than 16 characters.
	 */
	private String truncateKey(String id) { return id.substring(0, 16); }

	/**
	 * Replaces the main WebView and rebuilds the view stack in drawing order: main page, snapshot
	 * or splash image, footer container, overlay. Later children draw on top. The footer container
	 * and overlay must already exist from initWebViews. They are re-added each time, so
	 * removeAllViews must run first, because a view cannot be added while it still has a parent.
	 */
	private void createWebView() {
		logger.logLong(APP_NAME, "createWebView start");
        _menuWebViewReady = false;
	    _overlayReady = false;
        _rootLayout.removeAllViews();
        p_dialogProgress.show();
		logger.logLong(APP_NAME, "*");

		if(_webView != null)
		{
			_webView.stopLoading();
			_webView.setWebChromeClient(null);
			_webView.setWebViewClient(null);
			_webView.destroy();
			_webView = null;
		}

		_webView = new FullscreenWebView(this, this);
		_webView.setWebViewClient( _mainWebViewClient);
		_webView.setWebChromeClient(_mainChromeClient);
		_webView.setBackgroundColor(Color.TRANSPARENT);
		_webView.setHorizontalScrollBarEnabled(false);
		_webView.setVerticalScrollBarEnabled(false);
        // Reflection reaches setLayerType, which exists only from API 11; any failure leaves the
        // default layer type.
        if((!_hardwareDisabled) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
            try {
                View.class.getMethod("setLayerType", int.class, Paint.class).invoke(_webView, View.LAYER_TYPE_SOFTWARE, new Paint());
            } catch (Exception e) {
            }
        }
		_webView.setVerticalScrollbarOverlay(true);
		WebSettings settings = _webView.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setSupportMultipleWindows(false);

		// Limits the application cache to 4 MiB.
		settings.setAppCacheMaxSize(1024 * 1024 * 4);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setSavePassword(false);

        // Long presses are absorbed so the WebView shows no selection or context behaviour.
        _webView.setOnLongClickListener(p_OnLongClickListenerNoOp);

		_rootLayout.addView(_webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if(_splashImage != null)
            _rootLayout.addView(_splashImage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _rootLayout.addView(_menuContainer);
		_rootLayout.addView(_overlayWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        logger.logLong(APP_NAME, "init web end");
	}

    /**
     * Destroys all web content, then builds the footer and overlay WebViews with their clients,
     * loads their pages and hides both. It then sizes the footer container, prepares the splash
     * image and finally creates the main view.
     */
    private void initWebViews() {

        destroyWebViews();

		_menuWebView = new WebView(this);
		_menuWebView.setBackgroundColor(Color.TRANSPARENT);
		_menuWebView.setVerticalScrollBarEnabled(false);
		_menuWebView.setVerticalScrollbarOverlay(true);
		_menuWebView.setWebChromeClient( _footerChromeClient);
		_menuWebView.setWebViewClient( _footerWebViewClient);

		_menuWebView.setOnLongClickListener(new LongPressBlocker(this));
        if((!_hardwareDisabled) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
            try {
                View.class.getMethod("setLayerType", int.class, Paint.class).invoke(_menuWebView, View.LAYER_TYPE_SOFTWARE, new Paint());
            } catch (Exception e) {
            }
        }
		WebSettings footerSettings = _menuWebView.getSettings();

		footerSettings.setJavaScriptEnabled(true);
		footerSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		footerSettings.setSavePassword(false);

		_menuWebView.loadUrl("https://gp.game.example/game/menu_d.php?android=1");

		_overlayWebView = new WebView(this);
		_overlayWebView.setBackgroundColor(Color.TRANSPARENT);
		_overlayWebView.setHorizontalScrollBarEnabled(false);
		_overlayWebView.setVerticalScrollBarEnabled(false);
		_overlayWebView.setVerticalScrollbarOverlay(true);
		_overlayWebView.setWebChromeClient( _overlayChromeClient);
		_overlayWebView.setWebViewClient( _overlayWebViewClient);

		_overlayWebView.setOnLongClickListener(new OverlayLongPressBlocker(this));

        if((!_hardwareDisabled) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
            try {
                View.class.getMethod("setLayerType", int.class, Paint.class).invoke(_overlayWebView, View.LAYER_TYPE_SOFTWARE, new Paint());
            } catch (Exception e) {
            }
        }
		WebSettings menuSettings = _overlayWebView.getSettings();

		menuSettings.setJavaScriptEnabled(true);
		menuSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		menuSettings.setSavePassword(false);

		_overlayWebView.loadUrl("https://gp.game.example/game/menu.php?android=1");

		if(_menuWebView != null)
		{
			_menuWebView.setVisibility(android.view.View.GONE);
		}
		if(_overlayWebView != null)
		{
			_overlayWebView.setVisibility(android.view.View.GONE);
		}

        _menuContainer = new LinearLayout(this);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The footer height is 60/320 of the screen width; for example, a 720-pixel width gives
        // 135 pixels.
        param.height = (int)((60 *_screenWidth)/320f);
        _menuContainer.addView(_menuWebView, param);
        _menuContainer.setGravity(Gravity.BOTTOM);

        _splashImage = new ImageView(getBaseContext());
        _splashImage.setImageResource(R.drawable.download_bg);
        _splashImage.setBackgroundColor(Color.TRANSPARENT);
        // FIT_START keeps the download background aligned to the top-left while scaling.
        _splashImage.setScaleType(ImageView.ScaleType.FIT_START);

		createWebView();
	}

	/**
	 * First checks that the bytes of the package list still sum to CHECK_CODE, then refuses to run
	 * if any listed package is installed. Both failures show alert code 3. Otherwise it resets
	 * menu, alert and music state, makes sure the progress dialog exists and shows the splash
	 * screen.
	 */
	final void verifyChecksum() {
        int check_sum = 0;
        for(int i = 0; i<MALWARE_PACKAGE_NAME_LIST.length; i++)
        {
            byte[] b = MALWARE_PACKAGE_NAME_LIST[i].getBytes();
            for(int j =0; j<b.length; j++)
                check_sum+=b[j];
        }
        logger.logLong("", "check_sum:"+check_sum);
        if(check_sum != CHECK_CODE)
        {
			showAlert("アプリケーションエラー", "この端末ではプレイできません", false, 3);
            return;
        }

        boolean aborted = false;
        for (int i = 0; i < MALWARE_PACKAGE_NAME_LIST.length; i++)
        {
            try
            {
                String pakage_name = MALWARE_PACKAGE_NAME_LIST[i];
                logger.logLong("", pakage_name);
                // This returns only when the package is installed; a missing package throws
                // NameNotFoundException and the loop continues.
                getPackageManager().getApplicationInfo(pakage_name, 0);
                aborted = true;
                break;
            }
            catch (PackageManager.NameNotFoundException e)
            {
            }
        }
        if (aborted)
        {
			showAlert("アプリケーションエラー", "この端末ではプレイできません", false, 3);
        } else
        {
            _hardwareDisabled = false;
            _menuClosePending = false;
            _errorShown = false;
            _menuOpenState = 0;
            _menuStatus =0;
            alertShowing = false;
            _currentBgm = -1;

        	if (p_dialogProgress == null){
				p_dialogProgress = new Dialog(this, R.style.dialog_style);
				WindowManager.LayoutParams lp =
						p_dialogProgress.getWindow().getAttributes();
				lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
				p_dialogProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
				p_dialogProgress.setContentView(R.layout.custom_progress_dialog);
				p_dialogProgress.setCancelable(false);
			}

			showSplash();
		}
	}


	/**
	 * Tears down the music player, wrapping each step separately so one failing call cannot skip
	 * release. It resets _currentBgm to -1, which callers that want to resume must save
	 * beforehand.
	 */
	private void stopBgm() {

        if(_bgmPlayer != null)
        {
            try
            {
                _bgmPlayer.stop();
            }catch(Exception ex){}
            try
            {
                _bgmPlayer.prepare();
            } catch(Exception ex){}
            try
            {
                _bgmPlayer.reset();
            } catch(Exception ex){}
            try
            {
                _bgmPlayer.release();
            } catch(Exception ex){}
            _bgmPlayer = null;
            _currentBgm = -1;

        }
        // The stream is closed after the player that used its descriptor has been released.
        if (_stream != null) {
            try {
                _stream.close();
            } catch(Exception ex){}
            _stream = null;
        }
    }

	/**
	 * Stops music and unloads every effect slot 1 to _seCount before releasing the pool. Clearing
	 * _seSoundIds makes playSe do nothing until initSounds runs again.
	 */
	private void releaseSounds() {
        stopBgm();
        try {
            if (soundPool != null) {

                for (int i = 1; i <= _seCount; i++) {
                    try {

                        soundPool.stop(_seSoundIds[i]);
                        soundPool.unload(_seSoundIds[i]);
                    } catch (Exception e) {
                    }
                }
                soundPool.release();
                soundPool = null;
            }
        }catch(Exception ex){}

        _seSoundIds = null;
    }


	private void destroyWebViews()
    {
        if(_webView != null)
        {
        	_rootLayout.removeView(_webView);
            _webView.stopLoading();
            _webView.setWebChromeClient(null);
            _webView.setWebViewClient(null);
            _webView.destroy();
            _webView = null;
        }
        if(_menuWebView != null)
        {
            _menuWebView.stopLoading();
            _menuWebView.setWebChromeClient(null);
            _menuWebView.setWebViewClient(null);
            _menuWebView.destroy();
            _menuWebView = null;
        }
        if(_overlayWebView != null)
        {
            _overlayWebView.stopLoading();
            _overlayWebView.setWebChromeClient(null);
            _overlayWebView.setWebViewClient(null);
            _overlayWebView.destroy();
            _overlayWebView = null;
        }

        if(_splashImage != null)
        {
            _splashImage.setImageBitmap(null);
            _splashImage = null;
        }
         _bitmap = null;
    }

	/**
	 * Only one watchdog thread is started. The flag and start times are set before start so the
	 * thread sees them from its first check.
	 */
	public void startWatchdog() {
        if(_watchdogThread == null)
        {
            _watchdogRunning = true;
            _watchdogStart.setToNow();
            _startTime.setToNow();

            _watchdogThread = new TimeoutThread(this);

            _watchdogThread.start();
        }

	}

	/**
	 * Ignored while sounds are released, for ids of _seSoundIds.length or more, and when option
	 * bit 2 mutes effects. Errors from SoundPool are only logged.
	 */
	public void playSe(int se_id) {
        if (_seSoundIds  != null)
        {
	        if(se_id < _seSoundIds.length) {
		        SharedPreferences settings = getSharedPreferences("wizardry_pref", MODE_PRIVATE);
		        int flag = settings.getInt("option_flag", 0);
		        if((flag & 2) == 0) {
			        logger.logLong(APP_NAME, "SE play:" + se_id);
					try
					{
						soundPool.play(_seSoundIds[se_id], 1, 1, 0, 0, 1f);
					}
					catch (Exception e)
					{
						logger.logLong(APP_NAME, "playSE exception:" + e.getMessage());
					}
		        }
	        }
        }
	}

	/**
	 * Shows the mask dialog and starts the store purchase flow for the product in slot product_id.
	 * Any exception, such as an index outside 0 to 5 or billing not yet set up, removes the mask
	 * and shows a purchase error.
	 */
	protected void purchase(int product_id, String purchase_id)
	{
		System.currentTimeMillis();
		p_dialogMask.show();
		try
		{
			_billingHelper.launchPurchaseFlow(this, _product_ids[product_id], REQUEST_PURCHASE, _purchaseResultListener, purchase_id);
		}
		catch (Exception ex)
		{
			_purchasePending = false;
			p_dialogMask.hide();
			showAlert("購入エラー", "キャンセルしました", false, 1);
		}
    }



	/**
	 * Does nothing for -1 or for the track already loaded. Otherwise it stops the current track.
	 * If music is enabled and the activity is not paused, it streams "sound_bgm<id>.ogg" from the
	 * data directory, so id 3 reads ".../sound_bgm3.ogg". If music is disabled or the activity is
	 * paused, the id is only kept as pending.
	 */
	public void playBgm(int bgm_id, boolean play_loop) {

		if(bgm_id != -1)
        {
        logger.logLong(APP_NAME, "BGM play:"+bgm_id);
        SharedPreferences settings = getSharedPreferences("wizardry_pref", MODE_PRIVATE);
        int flag = settings.getInt("option_flag", 0);

        if(_currentBgm != bgm_id)
        {
            stopBgm();

            // check bgm flag
            if(((flag & 1) == 0) && !_paused)
            {
                // The external path is the storage root plus the package name; the internal path
                // is the app's data directory plus "files/".
                String dataPath = _use_external_storage ? Environment.getExternalStorageDirectory().toString()+"/"+getApplicationContext().getPackageName()+"/" :getApplicationInfo().dataDir+File.separator+"files/";

                _bgmPlayer = new MediaPlayer();
                try {

                    _stream = null;
                    try{
                    _stream = new FileInputStream(new StringBuilder().append(dataPath).append("sound_bgm").append(bgm_id).append(".ogg").toString());
                    } catch(FileNotFoundException e) {Log.d(APP_NAME, e.getMessage());}

                    if (_stream != null)
                    {

                        _bgmPlayer.reset();
                        _bgmPlayer.setDataSource(_stream.getFD());


                        _bgmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // Preparation is asynchronous, and PlaybackStartListener is expected to
                        // start playback once it completes.
                        _bgmPlayer.prepareAsync();
                        if (play_loop)
	                        _bgmPlayer.setLooping(true);
                        _bgmPlayer.setOnPreparedListener(new PlaybackStartListener(this));

                        // The current track is recorded only when the file was opened, so a
                        // missing file leaves _currentBgm at -1.
                        _currentBgm = bgm_id;
                        _looping = play_loop;
                    }

                }catch(Exception ex) {
                    logger.logLong(APP_NAME, ex.getMessage());
                }
            }
            else {
                _pendingBGM = bgm_id;
            }

        }
        }
	}

	/**
	 * An explicit "bgm=N" parameter wins, so "x.php?bgm=4&y=1" loops track 4. Otherwise the first
	 * mapping whose text occurs in the URL plays, looping only when its count is 0.
	 */
	public void playBgmForUrl(String url)
    {
        if(url.indexOf("bgm=") == -1)
        {
            for(int i = 0; i < _bgmCount; i++)
                if(url.indexOf(p_TextBufferBgmMapping.texts[i]) != -1)
                {
                    playBgm(p_TextBufferBgmMapping.ids[i], p_TextBufferBgmMapping.counts[i] == 0);
                    break;
                }

        }else{
            playBgm(Integer.parseInt(url.split("bgm=")[1].split("&")[0]), true);
        }

    }

	@Override
	public boolean dispatchTouchEvent (MotionEvent ev) {
		// swallow move events while touch is blocked or the menu is open
		boolean handled = true;
		try
		{
			// Move events are dropped while touch is blocked or the overlay is open; all other
			// events pass through. Exceptions are swallowed and the event is reported as handled.
			if (!(_touchBlocked || (_menuOpenState == 1)) || (ev.getAction() != MotionEvent.ACTION_MOVE))
			{
				handled = super.dispatchTouchEvent(ev);
			}
		} catch (Throwable ignored) {}
		return handled;
    }

	/**
	 * Queues one alert at a time for AlertRunnable, storing its title and message and disabling
	 * Back. Error code 1 also hides the footer. Codes used here are 1 for purchase and
	 * communication errors, 3 for refusal to run, 4 for a new version and 5 for debug information.
	 */
	public void showAlert(final String title, final String content, final boolean retry, int error_code) {
		_watchdogRunning = false;
		if (!alertShowing) {
			if ((error_code == 1) && (this._menuWebView != null))
			{
				_errorShown = true;
				this._menuStatus = 0;
				runOnUiThread(new HideViewRunnable(this));
			}
			alertShowing = true;
			alertMessage = content;
			alertTitle = title;
			_backEnabled = false;
			runOnUiThread(new AlertRunnable(this, retry, error_code));
		}

	}




	/**
	 * The task is kept so onDestroy can cancel the download.
	 */
	public void submitFiles(ArrayList imageUrls, String server) {
        if(p_dialogProgress.isShowing()) p_dialogProgress.hide();
        _image_download_task = new ImageDownloadTask(this, imageUrls, server);
        _image_download_task.execute(0);
	}

	/**
	 * Returns to the splash layout, hides all WebViews without destroying them, resets menu state
	 * and starts BgmListLoader on its own thread.
	 */
	public void showSplash() {

        setContentView(R.layout.activity_splash);
        _contentReady = false;
        _scaleApplied = false;
        if(p_dialogProgress != null)
            p_dialogProgress.show();
        if(_webView != null)
            _webView.setVisibility(android.view.View.GONE);
		if(_menuWebView != null)
        {
			_menuWebView.setVisibility(android.view.View.GONE);

        }

        if(_overlayWebView != null)
            _overlayWebView.setVisibility(android.view.View.GONE);
        _menuOpenState = 0;
        BgmListLoader bgmListLoader = new BgmListLoader(this);
        bgmListLoader.start();
	}

	public void openExternal(String url) {
        navigate(URL_INDEX);

        releaseSounds();
        Uri uri = Uri.parse("http:"+url.substring(7));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(intent);
	}

	/**
	 * Storage setup touches views, so it is posted to the UI thread.
	 */
	public void setupStorage() {
        runOnUiThread(new StorageSetupTask(this));
    }

	public void registerPushId(String deviceId) {
        RegisterPushIdTask registerPushIdTask = new RegisterPushIdTask(this, deviceId);
        registerPushIdTask.execute(0);
	}


	/**
	 * Rebuilds the effect pool with _seCount + 1 streams and loads each "sound_se<i>.ogg" for i
	 * from 1 to _seCount that exists. Missing or failing files leave that slot at 0.
	 */
	public void initSounds() {
        try
        {
            if(soundPool != null)
            {
                soundPool.release();
                soundPool = null;
            }
        }catch(Exception ex)
        {}
        _seSoundIds  = null;
        soundPool = new SoundPool(_seCount+1, AudioManager.STREAM_MUSIC,0);

		_seSoundIds = new int[_seCount+1];

        String dataPath = _use_external_storage ?  Environment.getExternalStorageDirectory().toString()+"/"+getApplicationContext().getPackageName()+"/" :getApplicationInfo().dataDir+File.separator+"files/";

        for (int i = 1; i <= _seCount; i++)
        {
            String path = dataPath + "sound_se"+ (i) + ".ogg";
            if (new java.io.File(path).exists())
            {
                try
                {
                    _seSoundIds[i] = soundPool.load(path, 1);
                } catch (Exception e)
                {
                }
            }
        }

	}

	/**
	 * Reads the purchase data and signature from the result intent. An invalid signature or an
	 * unexpected request code shows a purchase error, but the result is still passed to the
	 * billing helper. A null intent or any exception also hides the mask and shows the error.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        String originalJson = null;
        String signature = "";
        try
        {
            originalJson = data.getStringExtra("INAPP_PURCHASE_DATA");
            signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            logger.logLong("billing", "requestCode:"+requestCode);
            logger.logLong("billing", "purchaseData:"+originalJson);
            logger.logLong("billing", "dataSignature:"+signature);

            if(!SignatureVerifier.verifyPurchase(_publicKey, originalJson, signature)  || REQUEST_PURCHASE != requestCode){
                p_dialogMask.hide();
                _purchasePending = false;
                showAlert("購入エラー", "キャンセルしました", false, 1);
            }
			if (!_billingHelper.handleActivityResult(requestCode, resultCode, data))
                super.onActivityResult(requestCode, resultCode, data);
		}
        catch (Exception ex)
        {
            _purchasePending = false;
            p_dialogMask.hide();
            showAlert("購入エラー", "キャンセルしました", false, 1);
        }
	}

    /**
     * Checks permissions, builds and stores the unique id and AES key, and records the screen
     * width for the footer height. It then shows the splash layout and either shows the debug
     * alert or runs verifyChecksum. Both early returns leave only a refusal alert.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Hardware acceleration is requested from API 11 upward.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

		logger = new DebugLogger(this);

		List need_permissions = missingPermissions(this, new String[] {"android.permission.INTERNET", "android.permission.WRITE_EXTERNAL_STORAGE"});
		if ((need_permissions != null) && (!need_permissions.isEmpty()))
        {
			showAlert("アプリケーションエラー", "この端末ではプレイできません", false, 3);
            return;
        }
        PackageManager pm = getPackageManager();
        try
        {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Signatures are only logged.
            for (int i = 0; i < packageInfo.signatures.length; i++)
            {
                Signature signature = packageInfo.signatures[i];
                logger.logLong("SIGNATURE","signature:"+ signature.toCharsString());
            }
        } catch (PackageManager.NameNotFoundException e)
        {
        }

        TelephonyManager tman = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        _deviceId = tman.getDeviceId();
        if (_deviceId == null)
        {
            _deviceId = "1" + Build.SERIAL;
        }
        else
        {
            _deviceId = "0" + _deviceId;
        }
        SharedPreferences settings = getSharedPreferences("wizardry_pref", MODE_PRIVATE);
        _uniqueId = settings.getString("unique_id", "");
        // The unique id is created once from the Android ID plus _deviceId and persisted; its
        // creation marks a first run.
        if (_uniqueId.equals(""))
        {
            String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (_deviceId == null || androidID == null) {
				showAlert("アプリケーションエラー", "この端末ではプレイできません", false, 3);
                return;
            }
            _uniqueId = androidID+_deviceId;
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("unique_id", _uniqueId);
            editor.commit();
			_first_run = true;
        }
        _userHash = settings.getString("user_hash", "");
        _aesKey = truncateKey(_uniqueId);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        _screenWidth = display.getWidth();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_splash);
        _contentReady = false;
        // Builds whose BASE_URL lacks the expected host fragment show a debug alert instead of
        // running the device checks.
        if(BASE_URL.indexOf("p.game.example") == -1)
        {
			showAlert("デバッグ情報", "開発バージョン" + BUILD_DATE, false, 5);

        } else {
            verifyChecksum();
        }
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Closes any context menu as soon as it is created.
        menu.close();
    }

    @Override
    public void onDestroy() {
        logger.logLong(APP_NAME, "onDestroy:FullscreenActivity");
        try{
        GCMRegistrar.onDestroy(this);
        }catch(Exception ex){}
        // Marks the activity paused before releasing sounds so no new track starts during
        // teardown.
        _paused = true;
        releaseSounds();
        destroyWebViews();
        if(p_dialogProgress != null)
        {
            p_dialogProgress.dismiss();
            p_dialogProgress = null;
        }
        if(p_dialogMask != null)
        {
            p_dialogMask.dismiss();
            p_dialogMask = null;
        }
        if(_image_download_task != null)
            _image_download_task.cancel(true);
        // Clears the static launch flag on VideoLauncherActivity.
        VideoLauncherActivity.launched = false;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed, so it never closes the activity. It cancels a pending purchase
        // or, when enabled, returns to the previous history entry.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // cancel a pending purchase, otherwise go back in the page history
                if(_purchasePending)
                {
                    _purchasePending = false;
                    showAlert("購入エラー", "キャンセルしました", false, 1);
                }
                else if(_backEnabled)
                {
                    _urlHistory.pop();
                    String url = _urlHistory.pop();
                    if (url != null)
                        navigate(url);
                }
                return true;
            default:
              return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    protected void onPause() {
        logger.logLong(APP_NAME, "onPause: ");
        _paused = true;
        // The current track must be saved before releaseSounds, because stopBgm resets _currentBgm
        // to -1.
        if(_currentBgm != -1)
        {
            _pendingBGM = _currentBgm;

        }
        releaseSounds();
        super.onPause();
    }

    @Override
    protected void onResume() {
        logger.logLong(APP_NAME, "onResume: ");

        super.onResume();
    }
    @Override
    protected void onStop() {
        logger.logLong(APP_NAME, "onStop: ");
        super.onStop();
    }

	@Override
    public void onWindowFocusChanged(boolean hasFocus){
        logger.logLong(APP_NAME, "onWindowFocusChanged: " + hasFocus);
        // Restores sounds only after a pause. Because releaseSounds left _currentBgm at -1, any
        // pending track replays with the last loop setting.
        if(hasFocus && _paused)
        {
            _paused = false;
            initSounds();
            if(_pendingBGM != -1)
            {
                if(_pendingBGM != _currentBgm)
                {
                    playBgm(_pendingBGM, _looping);
                }
            }
        }

        super.onWindowFocusChanged(hasFocus);
    }
}
