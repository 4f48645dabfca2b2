package com.welbetra;

/**
 * The page fills this through the JavaScript interface. Both fields are read only after the wait
 * in loadCollectorPayload.
 */
class PayloadHolder {

  String error = null;
  String payload = null;
}
