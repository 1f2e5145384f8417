/*
 * Tracks whether the current network sits behind a captive portal as a one-letter flag: X until
 * known, A for authenticated, N for needs authentication and F for failed. It also saves
 * timestamped flag entries to the captive portal store. setup chooses the path by API level: on
 * newer levels it registers a network callback and saves the initial state once, and on older
 * levels it registers a broadcast receiver for the three portal actions. Both paths write the
 * shared volatile flag, and getEventData reads it whenever an entry is saved; the callback path
 * updates the flag but saves nothing itself.
 */
package com.amazon.diode.events;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import com.amazon.diode.model.EventConstants;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Listener for Captive Portal State Changes
 */

public class CaptivePortalEventManager {
    public static final String TAG = CaptivePortalEventManager.class.getCanonicalName();

    public static final String CAPTIVE_PORTAL_NEEDS_AUTHENTICATION = "android.net.wifi.CAPTIVE_PORTAL_CONNECTED";
    public static final String CAPTIVE_PORTAL_AUTHENTICATED =  "android.net.wifi.CAPTIVE_PORTAL_AUTHENTICATED";
    public static final String CAPTIVE_PORTAL_FAILED = "android.net.wifi.CAPTIVE_PORTAL_FAILED";
    public static final String CAPTIVE_PORTAL_EVENT_STORE = "CaptivePortalEventStore";

    /**
     * Volatile because the receiver and the network callback may write it on different threads
     * while getEventData reads it.
     */
    public volatile String captivePortalFlag = "X";
    public ConnectivityManager connectivityManager;

    public Set<String> whitelistedIntents = new HashSet<>(Arrays.asList(
            CAPTIVE_PORTAL_AUTHENTICATED, CAPTIVE_PORTAL_NEEDS_AUTHENTICATION, CAPTIVE_PORTAL_FAILED));

    public class CaptivePortalEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The set holds exactly the three filtered actions, so once past this check the switch
            // always matches one case.
            if (!whitelistedIntents.contains(action)) {
                throw new IllegalArgumentException(String.format("Incorrect action passed to %s. Action %s",
                        CaptivePortalEventReceiver.class.getSimpleName(), intent));
            }

            Log.i(TAG, "Got Captive Portal Event");

            switch (action) {
                // Authentication success only updates the flag; entries are saved just for the
                // needs-authentication and failed cases.
                case CAPTIVE_PORTAL_AUTHENTICATED:
                    captivePortalFlag = "A";
                    break;
                case CAPTIVE_PORTAL_NEEDS_AUTHENTICATION:
                    captivePortalFlag = "N";
                    EventSaverService.save(context, CAPTIVE_PORTAL_EVENT_STORE, getEventData());
                    break;
                case CAPTIVE_PORTAL_FAILED:
                    captivePortalFlag = "F";
                    EventSaverService.save(context, CAPTIVE_PORTAL_EVENT_STORE, getEventData());
                    break;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public class CPNetworkCallback extends ConnectivityManager.NetworkCallback {

        // override async callback here for Fire OS 6
        @Override
        public void onCapabilitiesChanged(final Network network,
                                          final NetworkCapabilities networkCapabilities) {
            // Only changes on the active network count. If the reflective lookup returns null,
            // this equals test is false and the update is dropped.
            if (network.equals(getActiveNetwork())) {
                determineCaptivePortalCondition(networkCapabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                        networkCapabilities.hasCapability(
                                NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL));
            }
        }
    }

    /**
     * The flag changes only when the captive-portal capability is present: validated gives A, and
     * not validated gives N. Without the capability the previous value, such as X or F, is kept.
     * It is synchronized so a callback cannot change the flag while setupForFOS6 seeds and saves
     * the initial state.
     */
    private synchronized void determineCaptivePortalCondition(boolean networkValidated,
                                                              boolean networkCaptivePortal) {
        if (networkCaptivePortal) {
            if (networkValidated) {
                captivePortalFlag = "A";
            } else {
                captivePortalFlag = "N";
            }
        }
    }

    private Network getActiveNetwork() {
        try {
            // The method is looked up by reflection and invoked on the connectivityManager field,
            // so that field must be assigned before this runs. Any reflective failure is logged
            // and yields null.
            Method getActiveNetwork = ConnectivityManager.class.getMethod("getActiveNetwork");
            return (Network) getActiveNetwork.invoke(connectivityManager);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Unable to invoke getActiveNetwork method", e);
            return null;
        }
    }

    private String getEventData() {
        final String timestamp = EventConstants.getTimeStamp();
        return timestamp + ":" + this.captivePortalFlag;
    }

    public void setup(Context context) {
        // Fire OS6 Check
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            setupForFOS6(context);
            Log.i(TAG, "Registered Captive Portal check for FireOS 6");
        } else {
            IntentFilter captivePortalIntentFilter = new IntentFilter();
            captivePortalIntentFilter.addAction(CAPTIVE_PORTAL_AUTHENTICATED);
            captivePortalIntentFilter.addAction(CAPTIVE_PORTAL_NEEDS_AUTHENTICATION);
            captivePortalIntentFilter.addAction(CAPTIVE_PORTAL_FAILED);
            context.registerReceiver(new CaptivePortalEventReceiver(), captivePortalIntentFilter);
            Log.i(TAG, "Registered Captive Portal intent for FireOS 5");
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void setupForFOS6(Context context) {
        CPNetworkCallback cpNetworkCallback = new CPNetworkCallback();
        // This must be assigned before getActiveNetwork is called on the next statement, because
        // that method invokes on this field.
        this.connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities initialCapabilities =
                this.connectivityManager.getNetworkCapabilities(getActiveNetwork());

        NetworkRequest networkRequest = new NetworkRequest.Builder().build();
        // Registering and seeding the flag under the same lock as determineCaptivePortalCondition
        // makes any early callback wait. As a result, the saved initial entry reflects the
        // capabilities that were read just before registration.
        synchronized (this) {
            this.connectivityManager.registerNetworkCallback(networkRequest, cpNetworkCallback);

            // When no capabilities are available, nothing is saved and the flag keeps its current
            // value until a callback reports a captive portal.
            if (initialCapabilities != null) {
                determineCaptivePortalCondition(initialCapabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                        initialCapabilities.hasCapability(
                                NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL));

                EventSaverService.save(context, CAPTIVE_PORTAL_EVENT_STORE, getEventData());
            }
        }
    }

}
