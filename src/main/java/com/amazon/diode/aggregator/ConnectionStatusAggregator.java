package com.amazon.diode.aggregator;

import android.util.Log;

import androidx.core.util.Pair;

import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.model.Severity;
import com.amazon.diode.model.WifiDiagsResults;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the {@link Aggregator} base class to aggregate
 * all the Wifi connection status analyzer results. This class keeps the history in an
 * internal data structure in the following format:
 * List of <hashed SSID, Connection Status history>
 * Each processed result appends one character to the history of the last entry; when the
 * hashed SSID changes, a new entry is added to the list.
 * Each connection status is stored as 'L', 'G' or 'B' for the first three statuses,
 * and 'X' for any other.
 */
public class ConnectionStatusAggregator implements Aggregator<WifiDiagsResults> {
    public static final String TAG = ConnectionStatusAggregator.class.getCanonicalName();

    /**
     * Entries are kept in arrival order; first is compared with the hashed SSID and second gets one
     * character per processed result.
     */
    public final List<Pair<String, StringBuffer>> connectionStatusList
            = new ArrayList<>();

    // Converts the connectionStatusList to JSONObject and return the string format of the JSONObject
    private String connectionStatusListToJSON() {
        final JSONArray connectionStatusListJSONArray = new JSONArray();
        JSONObject connectionStatusJSONObject;
        try {
            for (Pair<String, StringBuffer> connectionElement : connectionStatusList) {
                connectionStatusJSONObject = new JSONObject();
                    connectionStatusJSONObject.put("SSID",
                            Objects.requireNonNull(connectionElement.first).toString());
                    connectionStatusJSONObject.put("WIFI_HISTORY",
                            Objects.requireNonNull(connectionElement.second).toString());
                connectionStatusListJSONArray.put(connectionStatusJSONObject);
            }
            // The output has the form {"HISTORY":[{"SSID":"<hash>","WIFI_HISTORY":"LLG"}]}.
            return AggregatorUtils.convertResultsToJSON(TAG, connectionStatusListJSONArray);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSON");
            return "";
        }
    }

    // Converts the connection status enum to a character
    private char convertConnectionStatusToChar(WifiDiagsResults.ConnectionStatus connectionStatus) {
        char retValue;

        // Any other status, UNKNOWN included, becomes 'X'.
        switch (connectionStatus) {
            case LOCAL_CONNECTION:
                retValue = 'L';
                break;
            case GOOD_CONNECTION:
                retValue = 'G';
                break;
            case BAD_CONNECTION:
                retValue = 'B';
                break;
            default:
                retValue = 'X';
        }
        return retValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<InferenceDetails> getInferences() {
        InferenceDetails inferenceDetails;
        // The history is never cleared here, so each inference covers everything processed so far.
        if (connectionStatusList.isEmpty()) {
            inferenceDetails = InferenceDetails.builder()
                    .code("CONNECTION_STATUS_STATS_UNKNOWN")
                    .timestamp(System.currentTimeMillis())
                    .severity(Severity.UNKNOWN)
                    .build();
        } else {
            final String metadata = connectionStatusListToJSON();
            inferenceDetails = InferenceDetails.builder()
                    .code("CONNECTION_STATUS_STATS")
                    .metadata(metadata)
                    .timestamp(System.currentTimeMillis())
                    .severity(Severity.INFO)
                    .build();
        }
        return Collections.singletonList(inferenceDetails);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void process(WifiDiagsResults wifiDiagsResults) {
        final WifiDiagsResults.ConnectionStatus connectionStatus = wifiDiagsResults.getConnectionStatus();
        String hashedSSID;
        try {
            hashedSSID = wifiDiagsResults.getHashedSSID();
        char connectionStatusChar = convertConnectionStatusToChar(connectionStatus);
        Pair<String, StringBuffer> connectionStatusElement;
        if (connectionStatusList.isEmpty()) {
            final StringBuffer list = new StringBuffer();
            connectionStatusElement = new Pair<>(hashedSSID, list);
            connectionStatusList.add(connectionStatusElement);
        } else {
            connectionStatusElement = connectionStatusList.get(connectionStatusList.size() - 1);
            // Only the last entry is compared, so returning to an earlier SSID starts a new entry.
            // SSIDs A, A, B, A with ordinals 0, 0, 2, 1 give [A:"LL"], [B:"B"], [A:"G"].
            if (!Objects.equals(connectionStatusElement.first, hashedSSID)) {
                final StringBuffer list = new StringBuffer();
                connectionStatusElement = new Pair<>(hashedSSID, list);
                connectionStatusList.add(connectionStatusElement);
            }
        }
            Objects.requireNonNull(connectionStatusElement.second).append(connectionStatusChar);
        } catch (NoSuchAlgorithmException e) {
            // When hashing fails the result is dropped; nothing is appended for it.
            Log.i(TAG, "Error hashing the SSID value", e);
        }
    }
}
