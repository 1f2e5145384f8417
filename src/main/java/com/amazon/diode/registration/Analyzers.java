/*
 * Supplies the diagnostic framework with its analyzer factories and wires up the runtime event
 * sources some analyzers depend on. getFactories builds a fresh list whose contents depend on the
 * platform SDK level: fourteen factories are always added, plus either the channel quality or the
 * remote control factory, never both. setup registers a receiver for connectivity change
 * broadcasts and initializes a captive portal event manager with the same context. Both methods
 * reject a null context with IllegalArgumentException before doing any work.
 */
package com.amazon.diode.registration;

import amazon.os.Build;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.amazon.diode.analyzer.AmazonReachabilityAnalyzer;
import com.amazon.diode.analyzer.CaptivePortalAnalyzer;
import com.amazon.diode.analyzer.ChannelQualityAnalyzer;
import com.amazon.diode.analyzer.ConnectivityChangeAnalyzer;
import com.amazon.diode.analyzer.InternalStorageAnalyzer;
import com.amazon.diode.analyzer.NetworkAnalyzer;
import com.amazon.diode.analyzer.NetworkLogAnalyzer;
import com.amazon.diode.analyzer.OTARemovalAnalyzer;
import com.amazon.diode.analyzer.ParentalProfileAnalyzer;
import com.amazon.diode.analyzer.RemoteControlAnalyzer;
import com.amazon.diode.analyzer.SoftwareUpdateAnalyzer;
import com.amazon.diode.analyzer.SystemInfoAnalyzer;
import com.amazon.diode.analyzer.SystemPropertyAnalyzer;
import com.amazon.diode.analyzer.TtsAnalyzer;
import com.amazon.diode.analyzer.WifiDiagsAnalyzer;
import com.amazon.diode.analyzer.WifiSignalStrengthAnalyzer;
import com.amazon.diode.api.AnalyzerFactory;
import com.amazon.diode.events.CaptivePortalEventManager;
import com.amazon.diode.events.ConnectivityChangeEventReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers analyzers with the framework.
 */
public final class Analyzers {

    public static final String TAG = Analyzers.class.getName();

    /**
     * Returns the list of analyzer factories to register with the Diode Framework.
     *
     * @param context
     *            The application context.
     * @return The list of analyzer factories.
     */
    public static List<AnalyzerFactory> getFactories(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // A new list is built on every call, so callers get their own copy of the factory
        // references.
        final List<AnalyzerFactory> factories = new ArrayList<>();

        // The channel quality analyzer is only registered up to SDK 22.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            factories.add(ChannelQualityAnalyzer.getFactory());
        }

        factories.add(WifiDiagsAnalyzer.getFactory());
        factories.add(AmazonReachabilityAnalyzer.getFactory());
        factories.add(CaptivePortalAnalyzer.getFactory());
        factories.add(ConnectivityChangeAnalyzer.getFactory());
        factories.add(InternalStorageAnalyzer.getFactory());
        factories.add(NetworkAnalyzer.getFactory());
        factories.add(OTARemovalAnalyzer.getFactory());
        factories.add(ParentalProfileAnalyzer.getFactory());
        factories.add(SystemInfoAnalyzer.getFactory());
        factories.add(SystemPropertyAnalyzer.getFactory());
        factories.add(WifiSignalStrengthAnalyzer.getFactory());
        factories.add(NetworkLogAnalyzer.getFactory());
        factories.add(SoftwareUpdateAnalyzer.getFactory());
        factories.add(TtsAnalyzer.getFactory());

        // This test is the exact complement of the earlier one, so every SDK level gets exactly
        // one of the two conditional factories and the list always holds fifteen entries; for
        // example, SDK 22 yields channel quality first, while SDK 23 yields remote control last.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            factories.add(RemoteControlAnalyzer.getFactory());
        }
        return factories;
    }

    /**
     * Perform setup required for analyzers registered with the Diode Framework.
     *
     * @param context
     *            The application context.
     */
    public static void setup(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // Register dynamically to receive connectivity change events
        final IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        // Each setup call creates and registers a separate receiver instance, and no reference to
        // it is kept here.
        final ConnectivityChangeEventReceiver broadcastReceiver =
                new ConnectivityChangeEventReceiver();
        // registerReceiver returns the most recent matching sticky broadcast, or null if none
        // exists; the result is only logged, not acted on.
        final Intent stickyIntent =
                context.registerReceiver(broadcastReceiver, intentFilter);
        Log.i(TAG, "Registered receiver: " + broadcastReceiver + " with filter: "
                + intentFilter + " for intent : " + stickyIntent);

        // Setup captive portal manager
        final CaptivePortalEventManager captivePortalManager = new CaptivePortalEventManager();
        // The manager is created locally and not retained by this class, so its setup call must
        // handle its own registration with the context.
        captivePortalManager.setup(context);
    }
}
