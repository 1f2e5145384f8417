/*
 * Turns system connectivity-change broadcasts into connectivity store entries of the form hashed
 * extra info, timestamp and a one-letter state. Only events whose NetworkInfo carries extra info
 * and is in a fully connected or disconnected state are kept. The raw extra info is hashed through
 * WifiDiagsResults before saving, and the write itself runs later in EventSaverService.
 */
package com.amazon.diode.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.amazon.diode.metrics.MetricsRecorder;
import com.amazon.diode.model.EventConstants;
import com.amazon.diode.model.WifiDiagsResults;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Receiver for broadcast intent with connectivity changes.
 */
public class ConnectivityChangeEventReceiver extends BroadcastReceiver {
    public static final String TAG = ConnectivityChangeEventReceiver.class.getCanonicalName();
    public static final String CONNECTIVITY_INTENT_EXTRA = "networkInfo";
    public static final String CONNECTIVITY_EVENT_STORE = "connectivityStats";

    /**
     * Only these two end states are stored, so any other detailed state is dropped without a
     * metric.
     */
    public static final Set WHITE_LISTED_STATES = new HashSet<>(Arrays.asList(
          NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.DetailedState.CONNECTED));

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        if (intent == null) {
            throw new IllegalArgumentException("intent is null");
        }

        Log.i(TAG, "Got external Connectivity event");

        String action = intent.getAction();

        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            throw new IllegalArgumentException(String.format("Incorrect action passed to %s. Action %s",
                    ConnectivityChangeEventReceiver.class.getSimpleName(), intent));
        }

        // A missing extra is counted as a metric and the event is dropped.
        if(!intent.hasExtra(CONNECTIVITY_INTENT_EXTRA)) {
            new MetricsRecorder(context).recordCount(TAG, "MissingConnectivityExtraError");
            return;
        }

        Bundle extras = intent.getExtras();

        if (extras != null) {
            NetworkInfo networkInfo = (NetworkInfo) extras.get(CONNECTIVITY_INTENT_EXTRA);
            // Events lacking a NetworkInfo or its extra info are skipped silently with no metric,
            // unlike a missing extra.
            if (networkInfo != null
                    && networkInfo.getExtraInfo() != null
                    && WHITE_LISTED_STATES.contains(networkInfo.getDetailedState())) {

                NetworkInfo.DetailedState currentState = networkInfo.getDetailedState();
                String hashedSSID = null;

                // If the hash algorithm is unavailable the error is only logged, and string
                // concatenation then writes the literal text null in place of the hash.
                try {
                    hashedSSID = WifiDiagsResults.getHashedString(networkInfo.getExtraInfo());
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, "Can't get hashed SSID ", e);
                }

                String timestamp = EventConstants.getTimeStamp();
                // The state is the first letter of the enum name: CONNECTED becomes C and
                // DISCONNECTED becomes D, so an entry reads hash:timestamp:C.
                char state = currentState.toString().charAt(0);

                EventSaverService.save(context, CONNECTIVITY_EVENT_STORE,
                    hashedSSID + ":" + timestamp + ":" + state);
            }
        }
    }
}
