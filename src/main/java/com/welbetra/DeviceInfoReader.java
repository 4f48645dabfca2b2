/*
 * Returns the collected device record for the stored context: the WebView page's fields first,
 * then buildPayload's additions. With hash false, the identifier fields are left out.
 */
package com.welbetra;

import android.content.Context;

public class DeviceInfoReader {
  private Context context;

  public DeviceInfoReader(Context cont) {
    this.context = cont;
  }

  public String getDeviceInfo() throws DeviceInfoException {
    return DeviceInfoCollector.buildPayload(context,
      DeviceInfoCollector.loadCollectorPayload(context),false);
  }
}
