/*
 * Gathers device, locale, time zone and telephony details, and optionally device identifiers, into
 * one semicolon-separated record. loadCollectorPayload runs a bundled HTML page in a WebView with
 * JavaScript enabled, exposes a PayloadHolder to it as DeviceInsight, and blocks for up to five
 * seconds until the page reports its fields or an error. buildPayload splits that string, pads it
 * with empty slots and fills only the slots that are still empty at fixed indexes with values from
 * the getters, so fields the page already set are kept. Most text values pass through urlEncode.
 * When hash is true, the Wi-Fi MAC and SIM serial are added as SHA-1 hex, and the Android ID and
 * device ID are added as read.
 */
package com.welbetra;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfoCollector {

  /**
   * Filled once by the static initializer. It stays null if the resource is missing or unreadable,
   * because the catch swallows the error.
   */
  private static String pageHtml = null;

  static {
    final ClassLoader cl = DeviceInfoCollector.class.getClassLoader();
    try (InputStream in = cl.getResourceAsStream("com/deviceinsight/android/android.html")) {
      final ByteArrayOutputStream builder = new ByteArrayOutputStream();
      final byte[] buffer = new byte[4096];
      // Reads in chunks of 4096 bytes until read returns -1 at end of stream, then decodes the
      // whole page as UTF-8 at once, so that no character is split between chunks.
      while (true) {
        final int len = in.read(buffer, 0, buffer.length);
        if (len == -1) break;
        builder.write(buffer, 0, len);
      }
      pageHtml = builder.toString("UTF-8");
    } catch (Exception e) {
    }
  }

  /**
   * Yields null when no matching method could be called.
   */
  static Boolean hasSipFeature(final PackageManager pm) {
    final String feature = "android.software.sip.voip";
    return invokeHasSystemFeature(pm, feature);
  }

    /**
     * Calls every declared one-argument method named hasSystemFeature with the feature. Any
     * exception ends the loop and returns whatever was found so far, which may be null.
     */
    private static Boolean invokeHasSystemFeature(final PackageManager pm, final String feature) {
        Boolean value = null;
        try {
            // Found by reflection instead of a direct call; if several methods match, the last
            // Boolean result wins.
            Method[] methods = PackageManager.class.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals("hasSystemFeature") && methods[i].getParameterTypes().length == 1) {
                    Object v = methods[i].invoke(pm, feature);
                    if (v instanceof Boolean)
                        value = (Boolean) v;
                }
            }
            return value;
        } catch (Exception e) {
            // swallow exception
        }
        return value;
    }

  static String getModel() {
    // Build.MODEL is encoded, so a model "Pixel 7" becomes "Pixel%207".
    return Build.MODEL == null ? "" : urlEncode(Build.MODEL);
  }

    static String getDeviceId(Context context) {
        // Without READ_PHONE_STATE this returns null, which setField stores as an empty field.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                return telephonyManager.getDeviceId();
            }
        }
        return null;
    }

  static String buildPayload(final Context context, final String payload, final boolean hash) {
    // Adds twelve empty slots after the page's fields.
    final String emptyPayload = ";;;;;;;;;;;;";
    final String fullPayload = payload + emptyPayload;
    // The limit of -1 keeps trailing empty strings that a plain split would drop; "a;b" plus the
    // twelve semicolons gives 14 elements.
    final String[] args = fullPayload.split(";", -1);
    // Slot 1 is always overwritten, unlike the others, which setField fills only while they are
    // empty.
    args[1] = "018";
    // Indexes past the array end are skipped silently, so these fields land only if the page
    // supplied enough slots; index 91 needs at least 92 elements.
    setField(29, args, getModel());
    setField(31, args, getBuildDisplay());
      setField(32,args, getLanguage());
      setField(44, args, getTimezoneOffsetHours());
      setField(55, args, getJanuaryOffset());
      setField(56, args, getJulyOffset());
      setField(42, args, getDaylightTimeFlag());
      setField(41, args, getUsesDaylightTime());
      // A single timestamp feeds both the raw millisecond field 43 and the formatted field 57, so
      // the two agree.
      final long ts = System.currentTimeMillis();
      setField(43, args, String.valueOf(ts));
      DateFormat sdf = DateFormat.getDateTimeInstance(
              DateFormat.FULL, DateFormat.FULL);
      final String tstr = sdf.format(new Date(ts));
      setField(57, args, urlEncode(tstr));

      final PackageManager packageManager = context.getPackageManager();
    final Boolean sipFeature = hasSipFeature(packageManager);
    // A null result from reflection becomes an empty field.
    setField(83, args, sipFeature == null ? null : sipFeature.toString());
      setField(84,args,getNetworkOperatorName(context));
      setField(85,args,getNetworkCountryIso(context));
      setField(86,args,getMobileOperatorCode(context));
      setField(87,args,getMobileOperator(context));
      // Device identifiers, only when requested
      if (hash) {
          // Of the four identifiers, only the MAC and the SIM serial are hashed.
          final String wifiMacAddress = getWifiMacAddress(context);
          setField(88, args, wifiMacAddress == null ? null : hashString(wifiMacAddress));
          setField(89, args, getAndroidId(context));
          setField(90, args, getDeviceId(context));
          final String simSerialNumber = getSimSerialNumber(context);
          setField(91, args, simSerialNumber != null ? hashString(simSerialNumber) : null);
      }
      // Rejoining with ";" restores the original layout, including the padding slots.
      return TextUtils.join(";", args);
  }

  /**
   * Uses the same kept characters and %XX / %uXXXX forms as JavaScript's escape(): letters, digits
   * and @*_+-./ pass through, other characters below 256 become %XX, and the rest become %uXXXX.
   * So "a b" becomes "a%20b", "é" (0xE9) becomes "%E9" and "日" (0x65E5) becomes "%u65E5".
   */
  static String urlEncode(final String data) {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < data.length(); i++) {
      char ch = data.charAt(i);
      if (((ch >= '0') && (ch <= '9')) || ((ch >= 'A') && (ch <= 'Z')) || ((ch >= 'a') && (ch <= 'z')) || (ch == '@') || (ch == '*') || (ch == '_') || (ch == '+') || (ch == '-') || (ch == '.') || (ch == '/'))
        builder.append(ch);
      else {
        if (ch < 256)
          builder.append(String.format("%%%02X", (int) ch));
        else
          builder.append(String.format("%%u%04X", (int) ch));
      }
    }
    return builder.toString();
  }

  private static String hashBytes(final byte[] data) {
      try {
          byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
          // A SHA-1 digest is 20 bytes, or 40 hex characters, which sets the builder capacity.
          StringBuilder hexstr = new StringBuilder(40);
          for (int i=0; i<digest.length; i++) {
              // Masking with 0xFF maps negative bytes to 0–255, and one-digit results get a
              // leading zero, so 0x0A becomes "0a".
              String curr = Integer.toHexString(digest[i] & 0xFF);
              if (curr.length() == 1)
                  hexstr.append("0");
              hexstr.append(curr);
          }
          return hexstr.toString();
      } catch (Exception e) {
          // ignore and return null
      }
         // Reached only when the SHA-1 digest cannot be produced.
         return null;
  }

  static void setField(final int index, final String[] data, final String value) {
    // Ignores indexes out of range, null slots and slots that already hold text; a null value is
    // stored as an empty string.
    if ((index < 0) || (index >= data.length)) return;
    if (data[index] == null) return;
    if (data[index].length() != 0) return;
    data[index] = (value == null) ? "" : value;
  }

  static String getBuildDisplay() {
    return Build.DISPLAY == null ? "" : urlEncode(Build.DISPLAY);
  }

    static String getNetworkOperatorName(final Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if ( telephonyManager != null ) {
            return urlEncode(telephonyManager.getNetworkOperatorName());
        }
        return null;
    }

  private static String hashString(String str) {
      try {
          return hashBytes(str.getBytes("UTF-8"));
      } catch (UnsupportedEncodingException e) {
          // Won't happen
      }
      return null;
  }

    static String getLanguage() {
        final String lang = Locale.getDefault().getLanguage();
        return lang == null ? "" : urlEncode(lang);
    }

    static String getNetworkCountryIso(final Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if ( telephonyManager != null ) {
            return urlEncode(telephonyManager.getNetworkCountryIso());
        }
        return null;
    }

    static String getTimezoneOffsetHours() {
        final TimeZone tz = TimeZone.getDefault();
        // Integer division of the raw millisecond offset truncates toward zero and leaves out DST:
        // +5:30 (19,800,000 ms) gives 5, and -3:30 gives -3.
        final Integer offset = tz.getRawOffset() / (1000 * 60 * 60);
        return offset == null ? "" : DeviceInfoCollector.urlEncode(offset.toString());
    }

    static String getMobileOperator(final Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if ( telephonyManager != null ) {
            // getNetworkOperator returns the numeric operator code (MCC plus MNC) of the current
            // network.
            return DeviceInfoCollector.urlEncode(telephonyManager.getNetworkOperator());
        }
        return null;
    }

    static String getJanuaryOffset() {
        Calendar jan = Calendar.getInstance();
        // Offset on a fixed January day, including any DST then in force, in minutes with the sign
        // dropped: UTC+9 gives 540 and UTC-5 gives 300.
        jan.set(2001, Calendar.JANUARY, 1);
        final int offset = jan.get(Calendar.ZONE_OFFSET) +
                           jan.get(Calendar.DST_OFFSET);
        return urlEncode(String.format("%d", Math.abs(offset) / (1000 * 60)));
    }

    static String getMobileOperatorCode(final Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if ( telephonyManager != null ) {
            return DeviceInfoCollector.urlEncode(telephonyManager.getNetworkOperator());
        }
        return null;
    }

    static String getJulyOffset() {
        Calendar jul = Calendar.getInstance();
        // The July counterpart of getJanuaryOffset, so the pair shows seasonal DST: UTC-5 with one
        // hour of DST gives 300 in January and 240 here.
        jul.set(2001, Calendar.JULY, 1);
        final int offset = jul.get(Calendar.ZONE_OFFSET) +
                           jul.get(Calendar.DST_OFFSET);
        return urlEncode(String.format("%d", Math.abs(offset) / (1000 * 60)));
    }

  static String getWifiMacAddress(Context context) {
    try {
      // Without ACCESS_WIFI_STATE, or on any exception, the result is null.
      if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
          final WifiInfo info = wifiManager.getConnectionInfo();
          if (info != null) {
            return info.getMacAddress();
          }
        }
      }
    } catch (Exception ex) {
    }
    return null;
  }

    static String getDaylightTimeFlag() {
        // Whether DST is in effect at this moment, unlike getUsesDaylightTime, which says whether
        // the zone observes DST at all.
        final boolean flag = TimeZone.getDefault().inDaylightTime(new Date());
        return String.valueOf(flag);
    }

    static String getAndroidId(Context context) {
        try {
            if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                // The Android ID is read only when READ_PHONE_STATE is granted.
                return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (Exception ex) {
        }
        return null;
    }

    static String getUsesDaylightTime() {
        final boolean flag = TimeZone.getDefault().useDaylightTime();
        return String.valueOf(flag);
    }

    static String getSimSerialNumber(final Context context) {
        // No permission check; any failure yields null
        try {
            // A missing telephony service also ends in the catch, through the cast result being
            // null.
            String simSerial = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).
                    getSimSerialNumber();
            return simSerial;
        }
        catch(Exception e) {
        }
        return null;
    }

  static String loadCollectorPayload(final Context context) throws DeviceInfoException {
    final PayloadHolder holder = new PayloadHolder();

    final WebView webView = new WebView(context);
    webView.setWebViewClient(new WebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    // The page reaches the holder as the JavaScript object DeviceInsight and calls setPayload or
    // setError on it.
    webView.addJavascriptInterface(holder, "DeviceInsight");
    webView.getSettings().setDefaultTextEncodingName("UTF-8");
    webView.loadDataWithBaseURL(null, pageHtml, "text/html", "UTF-8", null);

    synchronized(holder) {
      try {
        // Waits on the holder's monitor until setPayload or setError calls notifyAll, until 5000
        // ms pass, or until an interrupt. A value set before the wait begins is still seen,
        // because the fields are checked afterwards rather than relying on the notify.
        holder.wait(5000);
      } catch (InterruptedException ex) {
      }
    }
    webView.destroy();

    // An error reported by the page takes precedence even if a payload was also set.
    if (holder.error != null) {
      throw new DeviceInfoException(holder.error);
    }
    // No error and no payload means the wait ran out or was interrupted.
    if (holder.payload == null) {
      throw new DeviceInfoException("Timeout while collecting JSC payload");
    }
    return holder.payload;
  }
}
