/*
 * Binds the shared event-store analyzer to stored captive portal events. The private constructor
 * passes the "CaptivePortalEventStore" topic, a metric prefix, a new CaptivePortalAggregator and a
 * filter that accepts every inference. Instances are obtained only through getFactory, whose
 * factory reports the same INFO as the analyzer.
 */
package com.amazon.diode.analyzer;

import android.content.Context;

import com.amazon.diode.aggregator.CaptivePortalAggregator;
import com.amazon.diode.api.Analyzer;
import com.amazon.diode.api.AnalyzerFactory;
import com.amazon.diode.api.AnalyzerInfo;

/**
 * This analyzer aggregates the stored captive portal events.
 */
public final class CaptivePortalAnalyzer extends EventStoreAggregatorAnalyzer {
    public static final String NAME = "CaptivePortalAnalyzer";
    public static final String VERSION = "v0.1";
    public static final String RESOURCE = "Network";
    public static final AnalyzerInfo INFO = new AnalyzerInfo(NAME, VERSION, RESOURCE);

    public static AnalyzerFactory getFactory() {
        return new AnalyzerFactory() {
            @Override
            public Analyzer create(Context context) {
                return new CaptivePortalAnalyzer(context);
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

    private CaptivePortalAnalyzer(Context context) {
        // With this prefix, the processed-event count metric is named
        // "CaptivePortalEventsProcessed".
        super(context, "CaptivePortalEventStore", "CaptivePortal",
                new CaptivePortalAggregator(), ALLOW_ALL_INFERENCES);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
