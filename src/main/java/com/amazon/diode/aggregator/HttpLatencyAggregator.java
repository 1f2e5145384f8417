/*
 * Keeps running HTTP latency statistics over the results processed since the last inference
 * request. process folds each non-negative latency into a count, the last value, the minimum, the
 * maximum and an integer running average. getInferences turns these into one inference with a JSON
 * summary, then resets every field, so each call reports only the window since the previous one.
 */
package com.amazon.diode.aggregator;

import android.util.Log;

import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.model.Severity;
import com.amazon.diode.model.WifiDiagsResults;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the {@link Aggregator} base class to aggregate
 * all the HTTP latency analyzer results. This class continuously updates the minimum and maximum
 * latency and also continually updates the average latency.
 */
public class HttpLatencyAggregator implements Aggregator<WifiDiagsResults> {

    public static final String TAG =
            HttpLatencyAggregator.class.getCanonicalName();

    public int count;
    /**
     * Starts at Long.MAX_VALUE so the first Math.min takes the first latency; max can start at 0
     * because negative latencies never reach it.
     */
    public long min = Long.MAX_VALUE;
    public long max;
    public long last;
    public long avg;

    // Converts the latency stats to JSONObject and return the string format of the JSONObject
    private String latencyStatsToJson() {
        try {
            final JSONObject latencyStatsJsonObject = new JSONObject();
            latencyStatsJsonObject.put("min", min);
            latencyStatsJsonObject.put("max", max);
            latencyStatsJsonObject.put("avg", avg);
            latencyStatsJsonObject.put("last", last);

            return latencyStatsJsonObject.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSON");
            return "";
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<InferenceDetails> getInferences() {
        InferenceDetails inferenceDetails;
        // A zero count means nothing valid arrived since the last reset, so min would still be
        // Long.MAX_VALUE and no stats are reported.
        if (count == 0) {
            inferenceDetails = InferenceDetails.builder()
                    .code("WIFI_LATENCY_STATS_UNKNOWN")
                    .timestamp(System.currentTimeMillis())
                    .severity(Severity.UNKNOWN)
                    .build();
        } else {
            final String metadata = latencyStatsToJson();
            inferenceDetails = InferenceDetails.builder()
                    .code("WIFI_LATENCY_STATS")
                    .metadata(metadata)
                    .timestamp(System.currentTimeMillis())
                    .severity(Severity.INFO)
                    .build();
        }

        // The reset comes after the metadata string is built, so the returned inference keeps this
        // window's values.
        count = 0;
        min = Long.MAX_VALUE;
        last = 0;
        avg = 0;
        max = 0;
        return Collections.singletonList(inferenceDetails);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void process(WifiDiagsResults wifiDiagsResults) {
        if (wifiDiagsResults == null) {
            throw new IllegalArgumentException("wifiDiagsResults is null");
        }

        final long httpLatency = wifiDiagsResults.getHttpLatency();
        // Rejected before count is incremented, so invalid values change neither the average nor
        // min and max.
        if (httpLatency < 0) {
            Log.e(TAG, "Invalid ping latency found in WifiDiagsResult");
            return;
        }

        count++;
        last = httpLatency;
        max = Math.max(max, last);
        min = Math.min(min, last);

        // Continuously update the average.
        if (count > 1) {
            // Rebuilds the previous sum from the old average, and long division truncates: an
            // average of 10 over 2 results plus a new 15 gives 35 / 3 = 11.
            avg = (avg * (count - 1) + httpLatency) / count;
        } else { // first one
            avg = httpLatency;
        }
    }
}
