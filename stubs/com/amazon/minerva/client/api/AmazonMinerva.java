package com.amazon.minerva.client.api;

import android.util.Log;

/**
 * Stand-in for the device metrics client. Nothing leaves the machine: each recorded event is
 * written as one log line (tag {@link #TAG}, level INFO) of the form
 * {@code region=R group=G schema=S fields={NAME=value, ...} predefined=[FIELD, ...]}, which a
 * run reads back (e.g. Robolectric's ShadowLog).
 */
public class AmazonMinerva {

    /**
     * Log tag of the recorded events.
     */
    public static final String TAG = "AmazonMinerva";

    private final String region;

    AmazonMinerva(String region) {
        this.region = region;
    }

    /**
     * Records one event.
     */
    public void record(MetricEvent event) {
        Log.i(TAG, "region=" + region + " " + event);
    }

    /**
     * Ends the client; events are written as they are recorded, so nothing is left to send.
     */
    public void shutdown() {
    }
}
