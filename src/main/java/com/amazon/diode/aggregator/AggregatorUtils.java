package com.amazon.diode.aggregator;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements utility functions used by the different aggregators.
 **/
public final class AggregatorUtils {

    /**
     * Converts the results specified to JSON string.
     *
     * @param tag Tag to be used for logging any errors.
     * @param result Results to be converted to JSON.
     *
     * @return String representation of the JSON value.
     */
    public static <T> String convertResultsToJSON(String tag, T result) {
        // Null arguments throw; only a JSON failure returns an empty string.
        if (tag == null) {
            throw new IllegalArgumentException("tag is null");
        }
        if (result == null) {
            throw new IllegalArgumentException("value is null");
        }
        try {
            JSONObject jObj = new JSONObject();
            // The result sits under the single key "HISTORY", for example {"HISTORY":[...]}.
            jObj.put("HISTORY", result);
            return jObj.toString();
        } catch (JSONException e) {
            Log.e(tag, "Error creating JSON");
            return "";
        }
    }
}
