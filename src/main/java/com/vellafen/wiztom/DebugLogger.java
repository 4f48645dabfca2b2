/*
 * Writes long strings to the debug log in chunks, but only when debuggable was found true by the
 * check made once in the constructor.
 */
package com.vellafen.wiztom;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class DebugLogger {
	
	public boolean debuggable;
	
	final FullscreenActivity activity;

	public DebugLogger(final FullscreenActivity activity) {
		this.activity = activity;
		debuggable = checkDebuggable(activity.getApplicationContext());
	}
	
	public void logLong(final String tag, final String string) {
		if (debuggable) {
			int offset = 0;
			int total = string.length();
			
			while (offset < total) {
				int cur;
				// Chunks are 400 characters, and the last one takes whatever remains. A
				// 950-character string logs as 0–400, 400–800 and 800–950.
				if (offset + 400 >= total) {
					cur = total - offset;
				} else {
					cur = 400;
				}
				String substring = string.substring(offset, offset + cur);
				Log.d(tag, substring);
				offset += 400;
			}
		}
	}
	
	public boolean checkDebuggable(Context context) {
		boolean bRet = false;
		// HACK 開発サイトを触っている場合はtrueにする
		if ("http://app.game-server.example/game/".indexOf("p.game-server.example") == -1) {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appinfo;
			try {
				appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
				if ((appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
					bRet = true;
				}
			} catch (PackageManager.NameNotFoundException e) {
				// ignore
			}
		}
		return bRet;
	}
	
}
