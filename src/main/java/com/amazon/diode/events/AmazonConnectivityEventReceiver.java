/*
 * Handles the speech connectivity broadcast and turns its boolean extra into one timestamped entry
 * in the AmazonServerConnectivity store, ending in Y for connected or N for not connected. The
 * entry is passed to EventSaverService.save, which does the actual write later on a background
 * job.
 */
package com.amazon.diode.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.diode.metrics.MetricsRecorder;
import com.amazon.diode.model.EventConstants;

/**
 * Receiver for broadcast intent which provides network connectivity between amazon devices and servers.
 */
public class AmazonConnectivityEventReceiver extends BroadcastReceiver {
    public static final String TAG = AmazonConnectivityEventReceiver.class.getCanonicalName();
    public static final String AMAZON_CONNECTIVITY_ACTION = "com.amazon.speech.CONNECTIVITY_ACTION";
    public static final String AMAZON_CONNECTIVITY_INTENT_EXTRA = "com.amazon.speech.EXTRA_CONNECTIVITY";
    public static final String AMAZON_CONNECTIVITY_EVENT_STORE = "AmazonServerConnectivity";
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        if (intent == null) {
            throw new IllegalArgumentException("intent is null");
        }

        Log.i(TAG, "Got external Amazon Connectivity event");

        String action = intent.getAction();
        // Any other action is rejected with an exception rather than ignored, so the receiver must
        // only be registered for this one action.
        if (!AMAZON_CONNECTIVITY_ACTION.equals(action)) {
            throw new IllegalArgumentException(String.format("Incorrect action passed to %s. Action %s",
                AmazonConnectivityEventReceiver.class.getSimpleName(), intent));
        }

        // A missing extra is counted as a metric and nothing is stored, so the false default below
        // is never recorded as a real disconnect.
        if(!intent.hasExtra(AMAZON_CONNECTIVITY_INTENT_EXTRA)) {
            new MetricsRecorder(context).recordCount(TAG, "MissingAmazonConnectivityExtraError");
            return;
        }

        boolean isServerConnected = intent.getBooleanExtra(AMAZON_CONNECTIVITY_INTENT_EXTRA, false);

        String timestamp = EventConstants.getTimeStamp();
        EventSaverService.save(context, AMAZON_CONNECTIVITY_EVENT_STORE, timestamp + ":" + (isServerConnected ? "Y" : "N"));
    }
}
