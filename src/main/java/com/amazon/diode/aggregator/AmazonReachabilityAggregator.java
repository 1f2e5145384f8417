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
 * all the Amazon reachability analyzer's output. It aggregates all the messages
 * received on the history of results into a local collection. It also processes received
 * messages to infer the status of Amazon reachability and provides those as inferences.
 */
public class AmazonReachabilityAggregator implements Aggregator<String> {

    public static final String TAG =
            AmazonReachabilityAggregator.class.getCanonicalName();

    // JSONArray of Amazon reachable results.
    public final JSONArray amazonReachableResults = new JSONArray();

    // Is Amazon reachable status an error.
    public boolean isAmazonReachabilityIntermittent;

    @Override
    public List<InferenceDetails> getInferences() {
        // Create inferences based on the Amazon Reachability states.
        InferenceDetails inferenceDetails;

        // The flag is only set after a result has been appended, so it already implies a non-empty
        // history. With no results the answer is AMAZON_SERVER_REACHABLE, with metadata
        // {"HISTORY":[]}.
        if (amazonReachableResults.length() != 0 && isAmazonReachabilityIntermittent) {
            inferenceDetails = InferenceDetails.builder()
                    .code("AMAZON_REACHABILITY_INTERMITTENT")
                    .metadata(AggregatorUtils.convertResultsToJSON(TAG, amazonReachableResults))
                    .timestamp(System.currentTimeMillis())
                    .severity(Severity.WARNING)
                    .build();
        } else {
            inferenceDetails = InferenceDetails.builder()
                    .code("AMAZON_SERVER_REACHABLE")
                    .metadata(AggregatorUtils.convertResultsToJSON(TAG, amazonReachableResults))
                    .timestamp(System.currentTimeMillis())
                    .severity(Severity.INFO)
                    .build();
        }
        return Collections.singletonList(inferenceDetails);
    }

    @Override
    public void process(String amazonReachabilityResult) {
        if (amazonReachabilityResult == null) {
            throw new IllegalArgumentException("amazonReachabilityResult is null");
        }

        // Expected format is "<KEY>:<STATUS>"; a status of "N" marks reachability as intermittent.
        final String[] colonTokens = amazonReachabilityResult.split(":");
        // split drops trailing empty strings, so "key:" gives one token and is ignored. Tokens
        // after the second are ignored, so "key:N:x" still counts as "N".
        if (colonTokens.length >= 2) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(colonTokens[0], colonTokens[1]);
                amazonReachableResults.put(jsonObject);

                // The flag is never cleared here, so a single "N" marks every later inference as
                // intermittent.
                if ("N".equals(colonTokens[1])) {
                    isAmazonReachabilityIntermittent = true;
                }
           } catch (JSONException e) {
               Log.e(TAG, "Error formatting ConnectivityChange JSON", e);
           }
        }
    }
}
