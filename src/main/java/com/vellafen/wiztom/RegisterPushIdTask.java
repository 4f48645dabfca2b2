/*
 * Sends the session id and device id to the push registration URL on a background thread, while a
 * spinner dialog blocks the screen. The reply body is collected into response. Back on the main
 * thread, a body starting with OK stores a flag in preferences, and anything else shows a
 * retry-or-exit dialog.
 */
package com.vellafen.wiztom;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class RegisterPushIdTask extends AsyncTask<Integer,Integer,Integer> {
	
	final FullscreenActivity activity;
	ProgressDialog progressDialog = null;
	String deviceId;
	/**
	 * Filled by doInBackground and read only in handleResult, which onPostExecute calls after the
	 * background work returns.
	 */
	String response = new String();
		
	RegisterPushIdTask(final FullscreenActivity activity, final String deviceId) {
		this.activity = activity;
		this.deviceId = deviceId;
	}
	
	protected Integer registerPushId(Integer ... args) {

		InputStream inputstream = null;
		HttpURLConnection connection = null;
    	// 非同期処理
    	try {
    		URL url = new URL(activity.URL_REGIST_PUSH + activity._sessionId + "&device_id=" + deviceId);

    		connection = (HttpURLConnection) url.openConnection();
    		connection.setConnectTimeout(30 * 1000);
    		connection.setReadTimeout(30 * 1000);
    		connection.setRequestMethod("GET"); 
    		connection.setRequestProperty("Content-Type", "application/octet-stream"); 
    		connection.setInstanceFollowRedirects(false); 
    		connection.setDoInput(true);
    		connection.setUseCaches(false);
    		connection.connect();
    		inputstream = connection.getInputStream();

    		byte byteBuff[] = new byte[4096];
    		int bytesRead;
    		// Each chunk of up to 4096 bytes is decoded with the default charset and appended. The
    		// loop stops when read returns -1 at the end of the stream.
    		while((bytesRead = inputstream.read(byteBuff)) > 0){
    			response += new String(byteBuff, 0, bytesRead);
            }

    	} catch(Exception e){
			activity.logger.logLong("MyApplication", "Exceptionが発生しました。");
    	} finally {
			if (inputstream != null) {
				try {
					inputstream.close();
				} catch (IOException ioe) {
					// do nothing
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
    	}
        // Always 0, so it carries no result. Success is judged from response.
        return 0;
     }

    @Override
    protected Integer doInBackground(Integer ... args) {
    	return registerPushId(args);
    }

    // メインスレッド(画面操作)
    protected void updateProgress(Integer ... args) {
    }
        
    // ここから下はメインスレッド
    @Override
    public void onPreExecute() {
    	progressDialog = new ProgressDialog(activity);
    	progressDialog.setMessage("登録処理中...");
    	progressDialog.setIndeterminate(false);
    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	progressDialog.setMax(0);
    	progressDialog.setProgress(0);
    	progressDialog.setSecondaryProgress(0);
    	progressDialog.setCancelable(false);
    	progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer ... args) {
    	updateProgress(args);
    }
        
    public void handleResult(Integer ret) {

    	boolean success = false;
    	if (response.length() != 0) {
    		// Only the first two characters are checked: "OK\n" succeeds, and "NG" fails.
    		if (response.substring(0,2).equals("OK")) {
    			success = true;
    		}
    	}
    	
    	// 終了
    	if (progressDialog != null) {
			progressDialog.hide();
			progressDialog.dismiss();
	    	progressDialog = null;
    	
    	}
    	if (success) {
    		// Saving "regist" under push_id_regist records the success. commit() writes
    		// synchronously on the main thread.
    		SharedPreferences prefs = activity.getSharedPreferences("wizardry_pref", activity.MODE_PRIVATE);
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putString("push_id_regist", "regist");
    		editor.commit();
    	} else {
    		// Retry asks the activity to register again with the same device id. Exit finishes the
    		// activity.
    		new AlertDialog.Builder(activity)
				.setTitle("通信エラー")
				.setCancelable(false)
				.setPositiveButton("リトライ", new RetryClickListener(this))
				.setNegativeButton("終了", new ExitClickListener(this))
				.show();
    		
    	}
    }

    @Override
    public void onPostExecute(Integer ret) {
    	handleResult(ret);
    }
    
}
