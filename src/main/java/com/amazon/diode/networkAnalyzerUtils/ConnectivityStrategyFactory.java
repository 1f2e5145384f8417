package com.amazon.diode.networkAnalyzerUtils;

import android.content.Context;

import com.amazon.diode.analyzer.library.R;
import com.amazon.diode.utils.SdkVersionUtils;

/**
 * A new strategy is created on every call and is not cached.
 */
public final class ConnectivityStrategyFactory {
    /**
     * Creates the correct connectivity strategy according to the version of the app and the android version
     * @param context Android context
     * @return The connectivity strategy according to the app's and device's FOS
     */
    public static ConnectivityStrategy createConnectivityStrategyWithContext(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        ConnectivityStrategy connectivityStrategy;
        // When the active-network API is usable, capabilities are read directly. Otherwise the
        // HTTP probe runs against the host from resources, which is read only on that path.
        if (SdkVersionUtils.canUseConnectivityManagerGetActiveNetwork()) {
            connectivityStrategy = new ConnectivityStrategyFOS6Plus(context);
        } else {
            final String captivePortalServer = context.getResources().getString(R.string.captivePortalServer);
            connectivityStrategy = new ConnectivityStrategyFOS5(context, captivePortalServer);
        }
        return connectivityStrategy;
    }
}
