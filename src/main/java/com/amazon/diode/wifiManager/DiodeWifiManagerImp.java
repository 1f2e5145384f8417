/*
 * Implements DiodeWifiManager by passing each call to the Wi-Fi system service, which the
 * constructor casts to AmazonWifiManager once; signal-level calculation uses a static method and
 * needs no instance.
 */
package com.amazon.diode.wifiManager;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.amazon.android.service.AmazonWifiManager;

import java.util.List;

public class DiodeWifiManagerImp implements DiodeWifiManager {
    /**
     * Public and not final, so callers can replace it after construction; each instance method
     * below reads it on every call.
     */
    public AmazonWifiManager amazonWifiManager;

    public DiodeWifiManagerImp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // If the service object is not of this type, construction fails with ClassCastException.
        amazonWifiManager = (AmazonWifiManager) wifiManager;
    }

    @Override
    public Integer calculateSignalLevel(Integer rssi, Integer numLevels) {
        // A static call, so it does not read the amazonWifiManager field.
        return AmazonWifiManager.calculateSignalLevel(rssi, numLevels);
    }

    @Override
    public WifiInfo getConnectionInfo() {
        return amazonWifiManager.getConnectionInfo();
    }

    @Override
    public String getNoise() {
        return amazonWifiManager.getNoise();
    }

    @Override
    public String getRSSI() {
        return amazonWifiManager.getRssi();
    }

    @Override
    public List<ScanResult> getScanResults() {
        return amazonWifiManager.getScanResults();
    }
}
