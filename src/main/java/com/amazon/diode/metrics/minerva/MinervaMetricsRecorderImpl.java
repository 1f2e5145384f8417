/*
 * Turns each recorder call into one metric event and sends it through a Minerva client that is
 * built for that single event. Each method first checks its required arguments and throws
 * IllegalArgumentException before any event is created. It then tags the event with a schema read
 * from the MinervaSchemas singleton and adds its own fields. The counting methods add a COUNTER of
 * 1, while recordCountAndTime uses the caller's values. Every event then gets the same predefined
 * device dimensions from addPredefined before recordMinervaMetricEvent sends it.
 */
package com.amazon.diode.metrics.minerva;

import android.content.Context;

import com.amazon.minerva.client.api.AmazonMinerva;
import com.amazon.minerva.client.api.AmazonMinervaClientBuilder;
import com.amazon.minerva.client.api.MetricEvent;
import com.amazon.minerva.client.api.Predefined;

/**
 * Minerva implementation of MinervaMetricsRecorder
 *
 */
public class MinervaMetricsRecorderImpl implements MinervaMetricsRecorder {
    public static final String DIODE_ANODE_METRIC_GROUP = "METRIC_GROUP_ID_PLACEHOLDER";
    public static final String ANALYZER = "Analyzer";
    public static final String METRIC = "Metric";
    public static final String INFERENCE = "Inference";
    public static final String EXCEPTION = "Exception";
    public static final String SEVERITY = "Severity";
    public static final String COUNTER = "Counter";
    public static final String TIMER = "Timer";
    public static final String MINERVA_REGION = "us-east-1";
    /**
     * Kept for the object's lifetime and passed to the client builder each time an event is sent.
     */
    public final Context context;

    /**
     * Constructs a new @link MinervaMetricsRecorderImpl
     *
     * @param context Minerva context
     */
    public MinervaMetricsRecorderImpl(final Context context) {
        this.context = context;
    }

    @Override
    public void recordAnalyzerCompletion(final String analyzerName, final double timeElapsed) {
        if (analyzerName == null) {
            throw new IllegalArgumentException("analyzerName is null");
        }
        // The schema is read from the singleton on every call, so a later updateSchemas changes
        // the schema of the next event without rebuilding this recorder.
        final MetricEvent me = new MetricEvent(DIODE_ANODE_METRIC_GROUP, MinervaSchemas.getInstance().analyzerCompletedSchema);
        me.addString(ANALYZER, analyzerName);
        // A fixed count of 1 makes each call count one completion, while TIMER carries that run's
        // elapsed time.
        me.addLong(COUNTER, 1L);
        me.addDouble(TIMER, timeElapsed);
        recordMinervaMetricEvent(addPredefined(me));
    }

    @Override
    public void recordAnalyzerError(final String analyzerName, final String exceptionName) {
        if (analyzerName == null) {
            throw new IllegalArgumentException("analyzer is null");
        }
        if (exceptionName == null) {
            throw new IllegalArgumentException("exceptionName is null");
        }
        final MetricEvent me = new MetricEvent(DIODE_ANODE_METRIC_GROUP, MinervaSchemas.getInstance().analyzerExceptionCountSchema);
        me.addString(ANALYZER, analyzerName);
        me.addString(EXCEPTION, exceptionName);
        me.addLong(COUNTER, 1L);
        recordMinervaMetricEvent(addPredefined(me));
    }

    @Override
    public void recordAnalyzerInferenceCount(final String analyzerName, final String inference) {
        if (analyzerName == null) {
            throw new IllegalArgumentException("analyzer is null");
        }
        final MetricEvent me = new MetricEvent(DIODE_ANODE_METRIC_GROUP, MinervaSchemas.getInstance().analyzerInferenceCountSchema);
        me.addString(ANALYZER, analyzerName);
        // Only analyzerName is checked, so inference is added as the caller passed it.
        me.addString(INFERENCE, inference);
        me.addLong(COUNTER, 1L);
        recordMinervaMetricEvent(addPredefined(me));
    }

    @Override
    public void recordAnalyzerSeverityCount(final String analyzerName, final String severity) {
        if (analyzerName == null) {
            throw new IllegalArgumentException("analyzer is null");
        }
        final MetricEvent me = new MetricEvent(DIODE_ANODE_METRIC_GROUP, MinervaSchemas.getInstance().analyzerSeverityCountSchema);
        me.addString(ANALYZER, analyzerName);
        // As with inference, severity is not checked and is added as given.
        me.addString(SEVERITY, severity);
        me.addLong(COUNTER, 1L);
        recordMinervaMetricEvent(addPredefined(me));
    }

    @Override
    public void recordCountAndTime(final String metricName, final Integer numTimes, final Double timeElapsed) {
        // At least one of count or time must be present. For example, numTimes 3 with a null
        // timeElapsed gives an event with COUNTER 3 and no TIMER field. Unlike
        // recordExceptionCount, metricName is not checked here.
        if (numTimes == null && timeElapsed == null) {
            throw new IllegalArgumentException();
        }
        final MetricEvent me = new MetricEvent(DIODE_ANODE_METRIC_GROUP, MinervaSchemas.getInstance().simpleMetricSchema);
        me.addString(METRIC, metricName);
        if (numTimes != null) {
            // The Integer is unboxed and widened to a long, because COUNTER is written with
            // addLong in every method.
            me.addLong(COUNTER, Long.valueOf(numTimes.intValue()));
        }
        if (timeElapsed != null) {
            me.addDouble(TIMER, timeElapsed);
        }
        recordMinervaMetricEvent(addPredefined(me));
    }

    @Override
    public void recordExceptionCount(final String metricName, final String exceptionName) {
        if (metricName == null) {
            throw new IllegalArgumentException("metric is null");
        }
        if (exceptionName == null) {
            throw new IllegalArgumentException("exception is null");
        }
        final MetricEvent me = new MetricEvent(DIODE_ANODE_METRIC_GROUP, MinervaSchemas.getInstance().generalExceptionSchema);
        me.addString(METRIC, metricName);
        me.addString(EXCEPTION, exceptionName);
        me.addLong(COUNTER, 1L);
        recordMinervaMetricEvent(addPredefined(me));
    }

    private void recordMinervaMetricEvent(MetricEvent metricEvent) {
        // Builds a new client for each event, records the event once and then shuts the client
        // down, so no client is kept between calls. The region always comes from MINERVA_REGION.
        final AmazonMinerva minerva = AmazonMinervaClientBuilder.standard(context).withRegion(MINERVA_REGION).build();
        minerva.record(metricEvent);
        minerva.shutdown();
    }

    /**
     * Changes the given event in place and returns the same object, which lets the record methods
     * nest this call inside recordMinervaMetricEvent. Being public and static, it can also add the
     * same ten predefined dimensions to events built elsewhere.
     */
    public static MetricEvent addPredefined(final MetricEvent me) {
        if (me == null) {
            throw new IllegalArgumentException("me is null");
        }
        me.addPredefined(Predefined.BUILD_TYPE);
        me.addPredefined(Predefined.COUNTRY_OF_RESIDENCE);
        me.addPredefined(Predefined.DEVICE_LANGUAGE);
        me.addPredefined(Predefined.HARDWARE);
        me.addPredefined(Predefined.MARKETPLACE_ID);
        me.addPredefined(Predefined.MODEL);
        me.addPredefined(Predefined.OTA_GROUP_NAME);
        me.addPredefined(Predefined.PLATFORM);
        me.addPredefined(Predefined.TIME_ZONE);
        me.addPredefined(Predefined.SOFTWARE_VERSION);
        return me;
    }
}
