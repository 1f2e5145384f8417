package com.amazon.identity.auth.device.api;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the account service's device data store (e.g. key "DeviceType"). The run puts the
 * values the device has into {@link #values} (default none).
 */
public class DeviceDataStore {

    /**
     * Device data values by key.
     */
    public static final Map<String, String> values = new ConcurrentHashMap<>();

    private DeviceDataStore() {
    }

    /**
     * @param context the caller's context.
     * @return the store.
     */
    public static DeviceDataStore getInstance(Context context) {
        return new DeviceDataStore();
    }

    /**
     * @return the value for the key.
     * @throws DeviceDataStoreException when the device has no value for the key.
     */
    public String getValue(String key) throws DeviceDataStoreException {
        final String value = values.get(key);
        if (value == null) {
            throw new DeviceDataStoreException("No device data for key " + key);
        }
        return value;
    }
}
