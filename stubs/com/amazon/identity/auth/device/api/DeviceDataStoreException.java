package com.amazon.identity.auth.device.api;

/**
 * Stand-in for the device data store's failure to give a value.
 */
public class DeviceDataStoreException extends Exception {
    public DeviceDataStoreException(String message) {
        super(message);
    }
}
