/*
 * Turns a stream of JSON diagnostic records into one combined list of inferences. Each process
 * call parses one string into a WifiDiagsResults with the shared MAPPER and hands that same object
 * to five sub-aggregators, each of which keeps its own running state. getInferences later
 * concatenates their results in the same fixed order. The sub-aggregators are created once per
 * instance, so the inferences cover every record processed since construction.
 */
package com.amazon.diode.aggregator;

import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.model.WifiDiagsResults;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Aggregates diagnostic data from {@link WifiDiagsResults} to generate inference data.
 *
 * <p>NOTE: This class is not thread-safe.
 */
public class WifiDiagsResultsAggregator implements Aggregator<String> {
    public static final ObjectMapper MAPPER;
    public final SignalStrengthAggregator signalStrengthAggregator = new SignalStrengthAggregator();
    public final ConnectionStatusAggregator connectionStatusAggregator = new ConnectionStatusAggregator();
    public final PacketStatsAggregator packetStatsAggregator = new PacketStatsAggregator();
    public final HttpLatencyAggregator httpLatencyAggregator = new HttpLatencyAggregator();
    public final HttpPacketLossAggregator httpPacketLossAggregator = new HttpPacketLossAggregator();


    static {
        MAPPER = new ObjectMapper(null, null, null);
        // Extra JSON fields that WifiDiagsResults does not declare are skipped instead of making
        // readValue fail.
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public List<InferenceDetails> getInferences() {
        final List<InferenceDetails> ret = new ArrayList<>();

        // The result order is signal strength, connection status, packet stats, HTTP latency, then
        // HTTP packet loss, each sub-aggregator contributing whatever list it returns.
        ret.addAll(signalStrengthAggregator.getInferences());
        ret.addAll(connectionStatusAggregator.getInferences());
        ret.addAll(packetStatsAggregator.getInferences());
        ret.addAll(httpLatencyAggregator.getInferences());
        ret.addAll(httpPacketLossAggregator.getInferences());

        return ret;
    }

    @Override
    @SneakyThrows
    public void process(final String input) {
        // SneakyThrows lets a parse failure from readValue escape unchecked; it is thrown before
        // any sub-aggregator runs, so a malformed record leaves all five states untouched.
        WifiDiagsResults wifiDiagsResults = MAPPER.readValue(input, WifiDiagsResults.class);
        signalStrengthAggregator.process(wifiDiagsResults);
        connectionStatusAggregator.process(wifiDiagsResults);
        packetStatsAggregator.process(wifiDiagsResults);
        httpLatencyAggregator.process(wifiDiagsResults);
        httpPacketLossAggregator.process(wifiDiagsResults);
    }
}
