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
 * all the HTTP packet loss analyzer results. This class represents packet loss in an internal data structure
 * in the following format:
 * List of <hashed SSID, Packet Loss history>
 * Each processed result appends one character to the history of the last entry; when the
 * hashed SSID changes, a new entry is added to the list.
 * The characters represent the packet loss percentage based on the below categories.
 * A = 0% ~ 20%
 * B = 20% ~ 40%
 * C = 40% ~ 60%
 * D = 60% ~ 80%
 * E = 80% ~ 100%
 * X = invalid (negative) value
 */
public class HttpPacketLossAggregator implements Aggregator<WifiDiagsResults> {

    public static final String TAG =
            HttpPacketLossAggregator.class.getCanonicalName();

    public final List<Pair<String, StringBuffer>> packetLossStatusList
            = new ArrayList<>();

    /**
     * Given a packet loss value, determine which category it falls into and return the
     * corresponding character.
     *
     * @param packetLoss Packet loss value.
     *
     * @return Packet loss category mapped to a char.
     */
    private char convertPacketLossToChar(float packetLoss) {
        char retValue;

        // Each bucket includes its lower bound and excludes its upper bound: 19.99 gives 'A' and
        // 20.0 gives 'B'. Anything from 80.0 up, including values above 100 and NaN (every
        // comparison with NaN is false), gives 'E'.
        if (packetLoss < 0.0f) {
            Log.e(TAG, "Invalid packet loss found in WifiDiagsResult");
            retValue = 'X';
        } else if (packetLoss < 20.0f) {
            retValue = 'A';
        } else if (packetLoss < 40.0f) {
            retValue = 'B';
        } else if (packetLoss < 60.0f) {
            retValue = 'C';
        } else if (packetLoss < 80.0f) {
            retValue = 'D';
        } else {
            retValue = 'E';
        }

        return retValue;
    }

    /**
     * Converts the packet loss history String into JSON format.
     *
     * @return String packet loss history in JSON format.
     */
    private String packetLossStatusListToJson() {
        final JSONArray packetLossStatusArrayJsonObject = new JSONArray();
        JSONObject packetLossStatusJsonObject;
        try {
            for (Pair<String, StringBuffer> packetLossStatusElement : packetLossStatusList) {
                packetLossStatusJsonObject = new JSONObject();
                packetLossStatusJsonObject.put("SSID",
                        Objects.requireNonNull(packetLossStatusElement.first).toString());
                packetLossStatusJsonObject.put("WIFI_HISTORY",
                        Objects.requireNonNull(packetLossStatusElement.second).toString());

                packetLossStatusArrayJsonObject.put(packetLossStatusJsonObject);
            }
            // The output has the form {"HISTORY":[{"SSID":"<hash>","WIFI_HISTORY":"AAB"}]}.
            return AggregatorUtils.convertResultsToJSON(TAG, packetLossStatusArrayJsonObject);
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

        // The list is never cleared here, so each inference reports the whole history since
        // creation.
        if (packetLossStatusList.isEmpty()) {
            inferenceDetails = InferenceDetails.builder()
                    .code("WIFI_PACKET_LOSS_STATS_UNKNOWN")
                    .timestamp(System.currentTimeMillis())
                    .severity(Severity.UNKNOWN)
                    .build();
        } else {
            final String metadata = packetLossStatusListToJson();
            inferenceDetails = InferenceDetails.builder()
                    .code("WIFI_PACKET_LOSS_STATS")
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
        if (wifiDiagsResults == null) {
            throw new IllegalArgumentException("wifiDiagsResults is null");
        }

        float packetLoss = wifiDiagsResults.getGatewayPingTestPacketLoss();
        String hashedSSID;
        try {
            hashedSSID = wifiDiagsResults.getHashedSSID();
        char packetLossChar = convertPacketLossToChar(packetLoss);
        Pair<String, StringBuffer> packetLossStatusElement;

        if (packetLossStatusList.isEmpty()) {
            final StringBuffer list = new StringBuffer();
            packetLossStatusElement = new Pair<>(hashedSSID, list);
            packetLossStatusList.add(packetLossStatusElement);
        } else {
            packetLossStatusElement = packetLossStatusList.get(packetLossStatusList.size() - 1);
            // Only the last entry is compared, so returning to an earlier SSID starts a new entry.
            // SSIDs A, A, B, A with losses 5, 25, 90, 50 give [A:"AB"], [B:"E"], [A:"C"].
            if (!Objects.equals(packetLossStatusElement.first, hashedSSID)) {
                final StringBuffer list = new StringBuffer();
                packetLossStatusElement = new Pair<>(hashedSSID, list);
                packetLossStatusList.add(packetLossStatusElement);
            }
        }

            Objects.requireNonNull(packetLossStatusElement.second).append(packetLossChar);
        } catch (NoSuchAlgorithmException e) {
            // When hashing fails the sample is dropped; its loss character is not appended
            // anywhere.
            Log.i(TAG, "Error hashing the SSID value", e);
        }
    }
}
