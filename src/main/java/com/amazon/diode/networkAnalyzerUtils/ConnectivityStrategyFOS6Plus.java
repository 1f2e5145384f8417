/*
 * Reports reachability on platforms that have getActiveNetwork by reading the active network's
 * capabilities, without sending any request. A network with both INTERNET and VALIDATED is
 * reachable, and one that is not validated but flags CAPTIVE_PORTAL is a captive portal. Every
 * other case, including no active network or any thrown error, returns not reachable.
 */
package com.amazon.diode.networkAnalyzerUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.amazon.diode.utils.ConnectionUtilities;

/**
 * FOS 6 or higher has the capability to get the internet reachability status
 */
public class ConnectivityStrategyFOS6Plus implements ConnectivityStrategy {

    /**
     * Used only to look up the connectivity service on each call.
     */
    public Context context;

    /**
     * Class constructor
     * @param context Android context
     */
    public ConnectivityStrategyFOS6Plus(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        this.context = context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectionUtilities.InternetReachabilityState getInternetReachabilityState() {
        ConnectionUtilities.InternetReachabilityState connectionStatus =
                ConnectionUtilities.InternetReachabilityState.INTERNET_NOT_REACHABLE;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            // This is null when no network is active, and then the default of not reachable is
            // returned.
            Network network = connectivityManager.getActiveNetwork();

            if (network != null) {
                // If this returns null, the hasCapability call below throws and the catch maps
                // that to not reachable.
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                // For FOS 6 or later the connected network must have an internet capability and be validated
                if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    connectionStatus = ConnectionUtilities.InternetReachabilityState.INTERNET_REACHABLE;
                } else if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                    // For example, INTERNET plus CAPTIVE_PORTAL without VALIDATED lands here,
                    // while INTERNET alone without VALIDATED or CAPTIVE_PORTAL keeps not
                    // reachable.
                    connectionStatus = ConnectionUtilities.InternetReachabilityState.CAPTIVEPORTAL_ENABLED;
                }
            }
        } catch (Throwable e) {
            // Catching Throwable covers any exception or error from the system service, so callers
            // always get a state back.
            connectionStatus = ConnectionUtilities.InternetReachabilityState.INTERNET_NOT_REACHABLE;
        }

        return connectionStatus;
    }
}
