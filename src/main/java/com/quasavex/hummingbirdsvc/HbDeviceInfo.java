/*
 * Keeps one scanned device's MAC address, name and signal strength (RSSI), plus a scan count and
 * RSSI sum that updateExistDeviceRssi uses to turn repeated sightings of the same MAC into an
 * averaged RSSI. A new instance starts with count, sum and RSSI at zero, so the first merged
 * sighting sets deviceRssi to its own value.
 */
package com.quasavex.hummingbirdsvc;

import android.util.Log;

public class HbDeviceInfo {
  private String tag;
  private String deviceMacAddress;
  private String deviceName;
  private int deviceRssi;
  private int scanCount;
  private int sumDeviceRssi;

  public HbDeviceInfo() {
    tag = "HbDeviceInfo";

    deviceRssi = 0;
    scanCount = 0;
    sumDeviceRssi = 0;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public void setDeviceName(String name) {
    deviceName = name;
  }

  public String getDeviceMacAddress() {
    return deviceMacAddress;
  }

  public void setDeviceMacAddress(String address) {
    deviceMacAddress = address;
  }

  public int getDeviceRssi() {
    return deviceRssi;
  }

  public void setDeviceRssi(int rssi) {
    deviceRssi = rssi;
  }

  public int getScanCount() {
    return scanCount;
  }

  public void setScanCount(int count) {
    scanCount = count;
  }

  public int getSumDeviceRssi() {
    return sumDeviceRssi;
  }

  public void setSumDeviceRssi(int sumrssi) {
    sumDeviceRssi = sumrssi;
  }

  /**
   * Merges a fresh sighting only when its MAC equals this one; the argument's MAC must be non-null
   * because equals is called on it, and a mismatch only logs a warning. The average uses integer
   * division, which truncates toward zero: from count 0, sightings of -60 and -71 give sum -131,
   * count 2 and deviceRssi -65.
   */
  public void updateExistDeviceRssi(HbDeviceInfo dev) {
    if (dev.getDeviceMacAddress().equals(deviceMacAddress)) {
      scanCount++;
      sumDeviceRssi += dev.getDeviceRssi();
      if (scanCount != 0) deviceRssi = sumDeviceRssi / scanCount;
    } else {
      Log.w(tag, "Not the same MAC address.");
    }
  }
}
