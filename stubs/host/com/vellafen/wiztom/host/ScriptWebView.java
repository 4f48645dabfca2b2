// Stand-in for the part of a WebView that Robolectric's own leaves out, for runs and tests: the web
// view takes its parent's size, and the inline scripts of HTML loaded with loadDataWithBaseURL run
// on their own thread with Mozilla Rhino, each addJavascriptInterface object bound under its name
// (its @JavascriptInterface methods), beside the navigator, screen and window that a browser has.
package com.vellafen.wiztom.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class ScriptWebView extends ShadowWebView {
	@RealObject
	private WebView view;
	private final Map<String, Object> bound = new LinkedHashMap<>();

	@Implementation
	protected void onMeasure(int widthSpec, int heightSpec) {
		ReflectionHelpers.callInstanceMethod(View.class, view, "setMeasuredDimension",
				ClassParameter.from(int.class, View.MeasureSpec.getSize(widthSpec)),
				ClassParameter.from(int.class, View.MeasureSpec.getSize(heightSpec)));
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return reflector(ViewFrame.class, view).setFrame(left, top, right, bottom);
	}

	@ForType(View.class)
	interface ViewFrame {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}

	private final Map<String, String[]> credentials = new LinkedHashMap<>();

	@Implementation
	protected void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
		credentials.put(host + "/" + realm, new String[] {username, password});
	}

	@Implementation
	protected String[] getHttpAuthUsernamePassword(String host, String realm) {
		return credentials.get(host + "/" + realm);
	}

	@Override
	@Implementation
	protected void addJavascriptInterface(Object object, String name) {
		super.addJavascriptInterface(object, name);
		bound.put(name, object);
	}

	@Override
	@Implementation
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		if (data == null)
			return;
		StringBuilder script = new StringBuilder();
		// Only the text between script tags is taken, joined in page order into one script; a src
		// attribute is not fetched, unlike a WebView, which loads that script.
		Matcher m = Pattern.compile("(?is)<script[^>]*>(.*?)</script>").matcher(data);
		while (m.find())
			script.append(m.group(1)).append('\n');
		new Thread(() -> run(script.toString()), "webview-script").start();
	}

	private void run(String script) {
		Context cx = Context.enter();
		try {
			cx.setOptimizationLevel(-1);
			ScriptableObject scope = cx.initStandardObjects();
			scope.put("window", scope, scope);
			DisplayMetrics dm = view.getResources().getDisplayMetrics();
			scope.put("navigator", scope, object(scope, "userAgent", view.getSettings().getUserAgentString(),
					"language", Locale.getDefault().toLanguageTag(), "platform", "Linux " + System.getProperty("os.arch")));
			scope.put("screen", scope, object(scope, "width", dm.widthPixels, "height", dm.heightPixels, "colorDepth", 24));
			for (Map.Entry<String, Object> e : bound.entrySet())
				scope.put(e.getKey(), scope, bridge(scope, e.getValue()));
			cx.evaluateString(scope, script, "page", 1, null);
		} catch (Exception e) {
			// an uncaught error ends the page's script, as in a browser
		} finally {
			Context.exit();
		}
	}

	private static NativeObject object(Scriptable scope, Object... pairs) {
		NativeObject o = new NativeObject();
		o.setParentScope(scope);
		for (int i = 0; i < pairs.length; i += 2)
			o.put((String) pairs[i], o, pairs[i + 1]);
		return o;
	}

	/** The object's @JavascriptInterface methods as functions of a script object. */
	private static NativeObject bridge(Scriptable scope, Object target) {
		NativeObject o = object(scope);
		for (Method method : target.getClass().getDeclaredMethods()) {
			if (!method.isAnnotationPresent(JavascriptInterface.class))
				continue;
			method.setAccessible(true);
			o.put(method.getName(), o, new BaseFunction() {
				@Override
				public Object call(Context cx, Scriptable s, Scriptable thisObj, Object[] args) {
					Class<?>[] types = method.getParameterTypes();
					Object[] values = new Object[types.length];
					for (int i = 0; i < types.length; i++)
						values[i] = i < args.length ? Context.jsToJava(args[i], types[i]) : null;
					try {
						return Context.javaToJS(method.invoke(target, values), s);
					} catch (Exception e) {
						throw Context.reportRuntimeError(e.toString());
					}
				}
			});
		}
		return o;
	}
}
