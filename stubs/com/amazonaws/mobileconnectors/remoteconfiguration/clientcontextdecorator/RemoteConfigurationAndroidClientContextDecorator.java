package com.amazonaws.mobileconnectors.remoteconfiguration.clientcontextdecorator;

import android.content.Context;

/**
 * Stand-in for the remote-configuration client's sources of extra client-context attributes: the
 * account service's device attributes ({@link #a}) and the vendor system properties ({@link #b}).
 * Neither source is present on this host, so both report not present and give no values.
 */
public class RemoteConfigurationAndroidClientContextDecorator {

    /** Device attributes from the account service. */
    public final AccountServiceAttributes a = new AccountServiceAttributes();

    /** Build attributes from the vendor system properties. */
    public final SystemPropertyAttributes b = new SystemPropertyAttributes();

    public RemoteConfigurationAndroidClientContextDecorator(Context context) {
    }

    /**
     * Device attributes from the account service.
     */
    public static class AccountServiceAttributes {
        /** @return whether the source is present. */
        public boolean c() {
            return false;
        }

        /** @return the device type, null when unknown. */
        public String b() {
            return null;
        }

        /** @return the device serial number, null when unknown. */
        public String a() {
            return null;
        }
    }

    /**
     * Build attributes from the vendor system properties.
     */
    public static class SystemPropertyAttributes {
        /** @return whether the source is present. */
        public boolean d() {
            return false;
        }

        /** @return the device code name, null when unknown. */
        public String b() {
            return null;
        }

        /** @return the build type, null when unknown. */
        public String a() {
            return null;
        }

        /** @return the build number, null when unknown. */
        public Long c() {
            return null;
        }
    }
}
