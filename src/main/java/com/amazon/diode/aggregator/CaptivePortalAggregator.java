package com.amazon.diode.aggregator;

import android.util.Log;

import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.model.Severity;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the {@link Aggregator} base class to aggregate
 * all the Captive Portal analyzer's output. It aggregates all the messages received
 * on the history of results into a local collection. It also processes received
 * messages to infer the status of captive portal check and provides those as inferences.
 */
public class CaptivePortalAggregator implements Aggregator<String> {

    public static final String TAG =
            CaptivePortalAggregator.class.getCanonicalName();

    // JSONArray of captive portal results.
    public final JSONArray captivePortalResults = new JSONArray();

    // Is captive portal detected.
    public boolean isCaptivePortal;

    @Override
    public List<InferenceDetails> getInferences() {
        // Create inferences based on the Captive portal states.
        InferenceDetails inferenceDetails;

        // Only the detected case carries the result history as metadata.
        if (isCaptivePortal) {
            inferenceDetails = InferenceDetails.builder()
                    .code("CAPTIVE_PORTAL_DETECTED")
                    .metadata(AggregatorUtils.convertResultsToJSON(TAG, captivePortalResults))
                    .timestamp(System.currentTimeMillis())
                    .severity(Severity.WARNING)
                    .build();
        } else {
            inferenceDetails = InferenceDetails.builder()
                    .code("NO_CAPTIVE_PORTAL_DETECTED")
                    .timestamp(System.currentTimeMillis())
                    .severity(Severity.INFO)
                    .build();
        }
        return Collections.singletonList(inferenceDetails);
    }

    @Override
    public void process(String captivePortalResult) {
        if (captivePortalResult == null) {
            throw new IllegalArgumentException("captivePortalResult is null");
        }

        // Expected format is "<KEY>:<STATUS>"; a status of "N" marks a captive portal.
        final String[] colonTokens = captivePortalResult.split(":");
        // Input with fewer than two tokens, including "key:" after split drops the trailing empty
        // string, is silently ignored.
        if (colonTokens.length >= 2) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(colonTokens[0], colonTokens[1]);
                captivePortalResults.put(jsonObject);

                // The flag is never cleared here; one "N" keeps every later inference at
                // CAPTIVE_PORTAL_DETECTED.
                if ("N".equals(colonTokens[1])) {
                    isCaptivePortal = true;
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error formatting CaptivePortalResults JSON",e);
            }
        }
    }
}
