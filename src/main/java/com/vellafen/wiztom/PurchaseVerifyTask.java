/*
 * Sends a purchase's JSON and signature, together with the session id, to the activity's
 * URL_ADD_COIN endpoint as a GET request on a background thread, then reports the outcome.
 * onPreExecute shows a spinner that cannot be cancelled, doInBackground collects the reply body
 * into response, and onPostExecute passes control to showResult. showResult treats a body that
 * starts with OK as success and shows a dialog whose OK clears the stored purchase data. Otherwise
 * it offers a retry through resendPurchases or an end button that clears the data.
 */
package com.vellafen.wiztom;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class PurchaseVerifyTask extends AsyncTask<Integer, Integer, Integer> {

    final FullscreenActivity activity;
    String json;
    String signature;
    ProgressDialog progressDialog = null;
    String response = new String();

    PurchaseVerifyTask(FullscreenActivity activity, String json, String signature) {
        this.activity = activity;
        this.json = json;
        this.signature = signature;
    }

    // onPreExecute()が呼び出された後自動的に呼び出され、非同期処理を行う。
    protected Integer doInBackground(Integer... args) {
        String url = activity.URL_ADD_COIN;
        // The query is built by plain concatenation; json and signature are appended as passed in,
        // with no encoding step here, so URL_ADD_COIN must end where the session id value begins.
        url += activity._sessionId + "&json=" + json + "&signature=" + signature;

        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            URL url_obj = new URL(url);
            connection = (HttpURLConnection) url_obj.openConnection();

            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("GET");	//　GETに指定
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // Redirects are not followed, so a redirect reply is read as it is.
            connection.setInstanceFollowRedirects(false);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            connection.connect();

            in = connection.getInputStream();
            byte[] buf = new byte[4*1024];
            while ((in.read(buf)) > 0) {
                response += new String(buf);
            }
        } catch (IOException e) {
            // On an IOException, response keeps whatever was read so far, possibly nothing, and
            // showResult then reports an error.
            activity.logger.logLong("MyApplication", "IOExceptionが発生しました。");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // The return value is not read by showResult; the outcome travels in the response field.
        return 0;
    }

    @Override
    public void onPreExecute() {
        // 進捗状況を表示するプログレスダイアログの生成
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("購入処理中...");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMax(0);	// 進捗の最大値
        progressDialog.setProgress(0);		// 現在値の設定
        progressDialog.setSecondaryProgress(0);	// セカンダリ値の設定（微妙）
        progressDialog.setCancelable(false);	// キャンセルを可能にするかどうか
        progressDialog.show();
    }

    protected void onProgressUpdate(Integer ... args) {
    }

    public void showResult(Integer result) {
        if (activity.p_dialogMask.isShowing()) {
            activity.p_dialogMask.hide();
        }
        boolean success = true;
        // An empty body counts as failure. Otherwise only the first two characters decide: a body
        // starting "OK" succeeds and one starting "NG" fails.
        if (response.length() == 0) {
            success = false;
        }
        else {
            String firstTwoChars = response.substring(0,2);
            if (!firstTwoChars.equals("OK")) {
                success = false;
            }
        }

        // Reset in both outcomes, before either dialog appears.
        activity._purchasePending = false;
        if (success) {
            new AlertDialog.Builder(activity)
                .setTitle("購入処理が完了しました")
                .setPositiveButton("OK", new PurchaseSuccessListener(this))
                .setCancelable(false)
                .show();
        }
        else {
            // Retry or end after failing to reflect coins
            new AlertDialog.Builder(activity)
                .setTitle("購入エラー")
                .setCancelable(false)
                .setPositiveButton("リトライ", new PurchaseRetryListener(this))
                .setNegativeButton("終了", new PurchaseCancelListener(this))
                .show();
        }
    }

    @Override
    public void onPostExecute(Integer result) {
        // Runs on the UI thread, which is why the dialogs are built from here.
        showResult(result);
    }
}
