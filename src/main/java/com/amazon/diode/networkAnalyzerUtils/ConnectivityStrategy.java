package com.amazon.diode.networkAnalyzerUtils;

import com.amazon.diode.utils.ConnectionUtilities;

/**
 * Given an application context, provide a strategy to best determine the internet reachability based on the FOS
 */
public interface ConnectivityStrategy {
    /**
     * Gets the internet reachability state
     *
     * @return The internet connectivity state
     */
    ConnectionUtilities.InternetReachabilityState getInternetReachabilityState();
}
