package com.amazonaws.mobileconnectors.remoteconfiguration.clientcontextdecorator;

import android.content.Context;
import android.os.Build;

import com.amazon.identity.auth.device.api.DeviceDataStore;
import com.amazon.identity.auth.device.api.DeviceDataStoreException;

/**
 * Stand-in for the remote-configuration client's sources of extra client-context attributes: the
 * account service's device attributes ({@link #a}) and the build's system properties ({@link #b}),
 * read from what the host has. A source is present when it gives at least one value.
 */
public class RemoteConfigurationAndroidClientContextDecorator {

    /** Device attributes from the account service. */
    public final AccountServiceAttributes a;

    /** Build attributes from the system properties. */
    public final SystemPropertyAttributes b = new SystemPropertyAttributes();

    public RemoteConfigurationAndroidClientContextDecorator(Context context) {
        a = new AccountServiceAttributes(context);
    }

    /** @return the value, or null when the host has none ("unknown" or empty). */
    private static String known(String value) {
        return value == null || value.isEmpty() || Build.UNKNOWN.equals(value) ? null : value;
    }

    /**
     * Device attributes from the account service: the device data store's device type and the
     * build's serial number.
     */
    public static class AccountServiceAttributes {
        private final String deviceType;
        private final String serial;

        AccountServiceAttributes(Context context) {
            String type = null;
            try {
                type = DeviceDataStore.getInstance(context).getValue("DeviceType");
            } catch (DeviceDataStoreException e) {
                // The device has no type.
            }
            String serialNumber = null;
            try {
                serialNumber = Build.getSerial();
            } catch (SecurityException e) {
                // The serial is not readable.
            }
            deviceType = known(type);
            serial = known(serialNumber);
        }

        /** @return whether the source is present. */
        public boolean c() {
            return deviceType != null || serial != null;
        }

        /** @return the device type, null when unknown. */
        public String b() {
            return deviceType;
        }

        /** @return the device serial number, null when unknown. */
        public String a() {
            return serial;
        }
    }

    /**
     * Build attributes from the system properties.
     */
    public static class SystemPropertyAttributes {
        /** @return whether the source is present. */
        public boolean d() {
            return b() != null || a() != null || c() != null;
        }

        /** @return the device code name, null when unknown. */
        public String b() {
            return known(Build.DEVICE);
        }

        /** @return the build type, null when unknown. */
        public String a() {
            return known(Build.TYPE);
        }

        /** @return the build number, null when it is not a number. */
        public Long c() {
            try {
                return Long.valueOf(Build.VERSION.INCREMENTAL);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
