package com.amazon.android.service;

import android.content.Context;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiManager;
import android.os.ServiceManager;

/**
 * Stand-in for the device vendor's Wi-Fi manager: a {@link WifiManager} (so every inherited call,
 * e.g. {@code getConnectionInfo()}, {@code getScanResults()} and the static
 * {@code calculateSignalLevel(int, int)}, is served as for the platform manager; under Robolectric
 * by its WifiManager shadow, which also covers instances of this subclass) that adds the current
 * link's RSSI and noise floor as strings.
 *
 * <p>The host registers one instance as the {@link Context#WIFI_SERVICE} system service, e.g. under
 * Robolectric:
 * {@code shadowOf((android.app.Application) ctx).setSystemService(Context.WIFI_SERVICE,
 * new AmazonWifiManager(ctx))}.
 */
public class AmazonWifiManager extends WifiManager {

    /**
     * RSSI of the current link in dBm as a decimal string (e.g. "-55"), set by the run;
     * "" (default) means unknown.
     */
    public static volatile String rssi = "";

    /**
     * Noise floor of the current link as a decimal string, set by the run; "" (default) means
     * unknown, i.e. no signal-to-noise ratio can be given.
     */
    public static volatile String noise = "";

    /**
     * Builds the manager on the process's Wi-Fi service binder (the one the platform manager
     * uses) and the context's main looper.
     *
     * @param context the context the manager works for.
     */
    public AmazonWifiManager(Context context) {
        super(context, IWifiManager.Stub.asInterface(ServiceManager.getService(Context.WIFI_SERVICE)),
                context.getMainLooper());
    }

    /**
     * @return the RSSI of the current link, "" when unknown; never null.
     */
    public String getRssi() {
        final String value = rssi;
        return value == null ? "" : value;
    }

    /**
     * @return the noise floor of the current link, "" when unknown; never null.
     */
    public String getNoise() {
        final String value = noise;
        return value == null ? "" : value;
    }
}
