package com.amazon.diode.utils;

import amazon.os.Build;

/**
 * Inspection methods for checking an app's api version
 */
public final class SdkVersionUtils {

    /**
     * This method checks if we can use getActiveNetwork() in ConnectivityManager.
     * Use of getActiveNetwork() is preferred because it allows us to check transport types.
     *
     * @return true if the api level is at least 23
     */
    public static boolean canUseConnectivityManagerGetActiveNetwork() {
        // API 23 is the first level that has ConnectivityManager.getActiveNetwork().
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
