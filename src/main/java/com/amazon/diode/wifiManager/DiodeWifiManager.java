package com.amazon.diode.wifiManager;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.List;

/**
 * Interface to provide info from WifiManager.
 */
public interface DiodeWifiManager {
    /**
     * @param rssi signal strength
     * @param numLevels number of levels to map the signal strength onto
     * @return signal level
     */
    Integer calculateSignalLevel(Integer rssi, Integer numLevels);

    /**
     * Returns the Wi-Fi information of the interface that is connected to.
     *
     * @return the Wi-Fi information, contained in {@link WifiInfo}.
     */
    WifiInfo getConnectionInfo();

    /**
     * Get the current noise.
     */
    String getNoise();

    /**
     * Get the current RSSI.
     */
    String getRSSI();

    /**
     * Returns a list of ScanResults.
     *
     * @return ScanResults.
     */
    List<ScanResult> getScanResults();
}
