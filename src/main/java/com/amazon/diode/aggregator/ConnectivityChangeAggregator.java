package com.amazon.diode.aggregator;

import android.util.Log;

import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.model.Severity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the {@link Aggregator} base class to aggregate
 * the connectivity analyzer's output. It aggregates all the messages received on the
 * history of results into a local collection. It also processes received messages to infer the
 * connectivity state and provides those as inferences.
 */
public class ConnectivityChangeAggregator implements Aggregator<String> {

    public static final String TAG =
            ConnectivityChangeAggregator.class.getCanonicalName();

    // Is connectivity intermittent.
    public boolean isConnectivityIntermittent;

    // Map of network interface to its list of connectivity changes.
    public final Map<String, List<JSONObject>> connectivityChangeResultMap =
            new HashMap<>();

    @Override
    public List<InferenceDetails> getInferences() {
        // Create inferences based on the connectivity states.
        InferenceDetails inferenceDetails;
        // Both branches report the full history since creation, because the map is never cleared
        // here.
        if (isConnectivityIntermittent) {
            inferenceDetails =
                    InferenceDetails.builder()
                            .code("INTERMITTENT_CONNECTIVITY")
                            .metadata(
                                    AggregatorUtils.convertResultsToJSON(
                                            TAG, new JSONObject(connectivityChangeResultMap)))
                            .timestamp(System.currentTimeMillis())
                            .severity(Severity.WARNING)
                            .build();
        } else {
            inferenceDetails =
                    InferenceDetails.builder()
                            .code("CONSISTENT_CONNECTIVITY")
                            .metadata(
                                    AggregatorUtils.convertResultsToJSON(
                                            TAG, new JSONObject(connectivityChangeResultMap)))
                            .timestamp(System.currentTimeMillis())
                            .severity(Severity.INFO)
                            .build();
        }
        return Collections.singletonList(inferenceDetails);
    }

    @Override
    public void process(String connectivityResult) {
        if (connectivityResult == null) {
            throw new IllegalArgumentException("connectivityResult is null");
        }

        // Expected format is "<NETWORK_INTERFACE>:<KEY>:<STATUS>"; a status of "D"
        // marks connectivity as intermittent.
        final String[] colonTokens = connectivityResult.split(":");
        // Input needs at least three tokens. Because split drops trailing empty strings,
        // "wlan0:key:" is ignored. Tokens after the third are ignored.
        if (colonTokens.length >= 3) {
            JSONObject jsonObject = new JSONObject();
            try {
                // The flag is set before the entry is built, so a "D" marks connectivity as
                // intermittent even if adding the entry fails. It is never cleared here.
                if ("D".equals(colonTokens[2])) {
                    isConnectivityIntermittent = true;
                }
                // Each result becomes its own object in the list, so a repeated key on one
                // interface keeps all of its values in arrival order.
                jsonObject.put(colonTokens[1], colonTokens[2]);

                final String iface = colonTokens[0];
                // Results are grouped per interface in arrival order. HashMap gives no defined
                // order across interfaces.
                List<JSONObject> connectivityChangeResultList = connectivityChangeResultMap.get(iface);
                if (connectivityChangeResultList == null) {
                    connectivityChangeResultList = new ArrayList<>();
                    connectivityChangeResultMap.put(iface, connectivityChangeResultList);
                }
                connectivityChangeResultList.add(jsonObject);
            } catch (JSONException e) {
                Log.e(TAG, "Error formatting ConnectivityChange JSON", e);
            }
        }
    }
}
