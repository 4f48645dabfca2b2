package com.welbetra;

import android.webkit.JavascriptInterface;

/**
 * The page fills this through the JavaScript interface. Both fields are read only after the wait
 * in loadCollectorPayload.
 */
class PayloadHolder {

  String error = null;
  String payload = null;

  /** The page's fields; wakes the waiter. */
  @JavascriptInterface
  public synchronized void setPayload(String payload) {
    this.payload = payload;
    notifyAll();
  }

  /** The page's error; wakes the waiter. */
  @JavascriptInterface
  public synchronized void setError(String error) {
    this.error = error;
    notifyAll();
  }
}
