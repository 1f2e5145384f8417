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
 * all the Packets status analyzer results. This class will keep track of only the latest
 * packet status captured by the Analyzer.
 */
public class PacketStatsAggregator implements Aggregator<WifiDiagsResults> {

    public static final String TAG =
            PacketStatsAggregator.class.getCanonicalName();

    /**
     * Replaced only by a result with a newer timestamp; see process.
     */
    public WifiDiagsResults.PacketStats lastPacketStats = new WifiDiagsResults.PacketStats();
    public long lastTimeStamp;

    // Converts the packet stats to JSONObject and return the string format of the JSONObject
    private String convertPacketStatsToJSON() {
        final JSONObject packetStatsJSONObject = new JSONObject();
        try {
            // The byte counts are stored as strings, not JSON numbers.
            packetStatsJSONObject.put("RX_BYTES",
                    Long.toString(lastPacketStats.getrx_bytes()));
            packetStatsJSONObject.put("TX_BYTES",
                    Long.toString(lastPacketStats.gettx_bytes()));
            return packetStatsJSONObject.toString();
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

        // A zero rx_bytes count is reported as unknown even when tx_bytes is non-zero. The default
        // stats set at construction also report unknown.
        if (lastPacketStats.getrx_bytes() == 0) {
            inferenceDetails = InferenceDetails.builder()
                    .code("PACKET_STATS_UNKNOWN")
                    .timestamp(System.currentTimeMillis())
                    .severity(Severity.UNKNOWN)
                    .build();
        } else {
            final String metadata = convertPacketStatsToJSON();
            inferenceDetails = InferenceDetails.builder()
                    .code("PACKET_STATS")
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
        final WifiDiagsResults.PacketStats packetStats = wifiDiagsResults.getPacketStats();
        long timeStamp = wifiDiagsResults.getTimestamp();
        // If the packet stats are from a more recent time stamp, then overwrite
        // the old packet stats with new values.
        if (lastTimeStamp < timeStamp) {
            lastPacketStats = packetStats;
            // timeStamp becomes last time stamp.
            lastTimeStamp = timeStamp;
        }
    }
}
