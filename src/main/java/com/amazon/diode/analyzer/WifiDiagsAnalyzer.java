/*
 * Connects the event store named by WIFI_DIAGS_EVENT_STORE to the EventStoreAggregatorAnalyzer
 * base class, passing it a second name, a WifiDiagsResultsAggregator and ALLOW_ALL_INFERENCES. The
 * constructor is private, so instances come only from the factory returned by getFactory. getInfo
 * and getName return this class's own constants.
 */
package com.amazon.diode.analyzer;

import android.content.Context;

import com.amazon.diode.aggregator.WifiDiagsResultsAggregator;
import com.amazon.diode.api.Analyzer;
import com.amazon.diode.api.AnalyzerFactory;
import com.amazon.diode.api.AnalyzerInfo;

/**
 * Analyzer for wifi diags results.
 */
public final class WifiDiagsAnalyzer extends EventStoreAggregatorAnalyzer {

    public static final String VERSION = "v0.1";

    public static final String RESOURCE = "Network";

    public static final String NAME = WifiDiagsAnalyzer.class.getSimpleName();

    public static final String WIFI_DIAGS_EVENT_STORE = "WifiDiagsUtil";

    public static final AnalyzerInfo INFO = new AnalyzerInfo(NAME, VERSION, RESOURCE);

    private WifiDiagsAnalyzer(final Context context) {
        // A new aggregator is built for each analyzer instance, so no aggregator state is shared
        // between instances.
        super(context, WIFI_DIAGS_EVENT_STORE, "WifiDiags",
                new WifiDiagsResultsAggregator(), ALLOW_ALL_INFERENCES);
    }

    public static AnalyzerFactory getFactory() {
        return new AnalyzerFactory() {
            @Override
            public Analyzer create(final Context context) {
                return new WifiDiagsAnalyzer(context);
            }

            @Override
            public AnalyzerInfo getInfo() {
                return INFO;
            }
        };
    }

    @Override
    public AnalyzerInfo getInfo() {
        return INFO;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
