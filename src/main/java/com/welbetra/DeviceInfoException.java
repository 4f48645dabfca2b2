package com.welbetra;

/** Thrown when the device-info page reports an error or gives no payload in time. */
public class DeviceInfoException extends Exception {
  public DeviceInfoException(String message) {
    super(message);
  }
}
