package com.amazon.diode.metrics;

import com.amazon.minerva.client.api.MetricEvent;
import com.amazon.minerva.client.api.Predefined;

/**
 * Helper factory class to generate commonly used Metric Events.
 */
public final class MinervaMetricEventFactory {

  // Minerva schema definitions.
  public static final String ANALYZER_COMPLETED_SCHEMA = "t7b2/2/01330410";
  public static final String ANALYZER_EXCEPTION_COUNT_SCHEMA =
      "q8jh/2/02330410";
  public static final String ANALYZER_INFERENCE_COUNT_SCHEMA =
      "ajjz/2/02330410";
  public static final String ANALYZER_SEVERITY_COUNT_SCHEMA =
      "rcbh/2/02330410";
  /**
   * Used only by createExceptionCount, which every named exception helper below calls.
   */
  private static final String EXCEPTION_COUNT_SCHEMA = "gtx4/2/02330410";
  public static final String SIMPLE_METRIC_SCHEMA = "uqce/2/02330410";

  // Minerva metric group names that can be used to roll-up the metrics by
  // shared keys.
  public static final String DIODE_ANODE_METRIC_GROUP = "zf3aoewa";

  // Minerva metric event field names.
  public static final String ANALYZER = "Analyzer";
  public static final String COUNTER = "Counter";
  public static final String EXCEPTION = "Exception";
  public static final String INFERENCE = "Inference";
  public static final String METRIC = "Metric";
  public static final String SEVERITY = "Severity";
  public static final String TIMER = "Timer";

  /**
   * Add common Predefined fields to all MetricEvents.
   */
  public static MetricEvent addPredefined(MetricEvent me) {

    if (me == null) {
      throw new IllegalArgumentException("me is null");
    }

    // Every factory method returns through here, so all its events carry the same ten predefined
    // fields.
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

  /**
   * Counter and timer are both optional here, so a completion event may carry either one, both or
   * neither.
   */
  public static MetricEvent createAnalyzerCompleted(String analyzerName,
                                                    Integer counterValue,
                                                    Double timerValue) {
    if (analyzerName == null) {
      throw new IllegalArgumentException("analyzer is null");
    }

    // Create the MetricEvent for the analyzer completed schema in the
    // DIODE_ANODE_METRIC_GROUP metric group
    final MetricEvent result = new MetricEvent(
        DIODE_ANODE_METRIC_GROUP, ANALYZER_COMPLETED_SCHEMA);

    // Required Minerva fields (see documentation for particular MetricEvent
    // Schema version to determine type and valid range)
    result.addString(ANALYZER, analyzerName);

    // Optional Minerva fields (see documentation for particular MetricEvent
    // Schema version to determine type and valid range)
    if (counterValue != null) {
      // The Integer is widened to a long, so 1 becomes 1L.
      result.addLong(COUNTER, Long.valueOf(counterValue.intValue()));
    }
    if (timerValue != null) {
      result.addDouble(TIMER, timerValue);
    }

    return addPredefined(result);
  }

  public static MetricEvent createAnalyzerExceptionCount(String analyzerName,
                                                         String exception) {
    if (analyzerName == null) {
      throw new IllegalArgumentException("analyzer is null");
    }
    if (exception == null) {
      throw new IllegalArgumentException("exception is null");
    }

    // Create the MetricEvent for the analyzer exception count schema in the
    // DIODE_ANODE_METRIC_GROUP metric group
    final MetricEvent result = new MetricEvent(DIODE_ANODE_METRIC_GROUP,
                                               ANALYZER_EXCEPTION_COUNT_SCHEMA);

    // Required Minerva fields (see documentation for particular MetricEvent
    // Schema version to determine type and valid range)
    result.addString(ANALYZER, analyzerName);
    result.addString(EXCEPTION, exception);
    // Each exception event counts exactly one occurrence.
    result.addLong(COUNTER, 1L);

    return addPredefined(result);
  }

  public static MetricEvent createAnalyzerInferenceCount(String analyzerName,
                                                         String inference) {
    if (analyzerName == null) {
      throw new IllegalArgumentException("analyzer is null");
    }

    // Create the MetricEvent for the analyzer inference count schema in the
    // DIODE_ANODE_METRIC_GROUP metric group
    final MetricEvent result = new MetricEvent(DIODE_ANODE_METRIC_GROUP,
                                               ANALYZER_INFERENCE_COUNT_SCHEMA);

    // Required Minerva fields (see documentation for particular MetricEvent
    // Schema version to determine type and valid range)
    result.addString(ANALYZER, analyzerName);
    // Only the analyzer is null-checked, and inference is added as given.
    result.addString(INFERENCE, inference);
    result.addLong(COUNTER, 1L);

    return addPredefined(result);
  }

  public static MetricEvent createAnalyzerSeverityCount(String analyzerName,
                                                        String severity) {
    if (analyzerName == null) {
      throw new IllegalArgumentException("analyzer is null");
    }

    // Create the MetricEvent for the analyzer severity count schema in the
    // DIODE_ANODE_METRIC_GROUP metric group
    final MetricEvent result = new MetricEvent(DIODE_ANODE_METRIC_GROUP,
                                               ANALYZER_SEVERITY_COUNT_SCHEMA);

    // Required Minerva fields (see documentation for particular MetricEvent
    // Schema version to determine type and valid range)
    result.addString(ANALYZER, analyzerName);
    // Only the analyzer is null-checked, and severity is added as given.
    result.addString(SEVERITY, severity);
    result.addLong(COUNTER, 1L);

    return addPredefined(result);
  }

  public static MetricEvent createEventSendMessageODOTErrorExceptionCount(
      String exception) {
    if (exception == null) {
      throw new IllegalArgumentException("exception is null");
    }

    // The metric name is fixed, so only the exception's name varies between these events.
    return createExceptionCount(
        "EventSendMessageODOT", exception);
  }

  /**
   * Creates a MetricEvent for specific Exceptions found in a given other
   * metric.
   */
  public static MetricEvent createExceptionCount(String metric,
                                                 String exception) {
    // Both names are required. The metric name tells which operation the exception belongs to, for
    // example Iteration or PayLoadCompression from the helpers in this class.
    if (metric == null) {
      throw new IllegalArgumentException("metric is null");
    }
    if (exception == null) {
      throw new IllegalArgumentException("exception is null");
    }

    // Create the MetricEvent for the exception count schema in the
    // DIODE_ANODE_METRIC_GROUP metric group
    final MetricEvent result = new MetricEvent(DIODE_ANODE_METRIC_GROUP,
                                               EXCEPTION_COUNT_SCHEMA);

    // Required Minerva fields (see documentation for particular MetricEvent
    // Schema version to determine type and valid range)
    result.addString(METRIC, metric);
    result.addString(EXCEPTION, exception);
    result.addLong(COUNTER, 1L);

    return addPredefined(result);
  }

  public static MetricEvent createIterationExceptionCount(String exception) {
    if (exception == null) {
      throw new IllegalArgumentException("exception is null");
    }

    return createExceptionCount(
        "Iteration", exception);
  }

  public static MetricEvent createOnDemandSendMessageODOTErrorExceptionCount(
      String exception) {
    if (exception == null) {
      throw new IllegalArgumentException("exception is null");
    }

    return createExceptionCount(
        "OnDemandSendMessageODOT", exception);
  }

  public static MetricEvent createPayLoadCompressionFailureCount(
      String exception) {
    if (exception == null) {
      throw new IllegalArgumentException("exception is null");
    }

    return createExceptionCount(
        "PayLoadCompression", exception);
  }

  public static MetricEvent createSendMessageODOTErrorExceptionCount(
      String eventType,
      String exception) {
    if (eventType == null) {
      throw new IllegalArgumentException("eventType is null");
    } else if (exception == null) {
      throw new IllegalArgumentException("exception is null");
    }

    // Only the exact string ON_DEMAND selects the on-demand metric. Any other event type,
    // including a different letter case, is counted under EventSendMessageODOT.
    return "ON_DEMAND".equals(eventType)
      ? createOnDemandSendMessageODOTErrorExceptionCount(exception)
      : createEventSendMessageODOTErrorExceptionCount(exception);
  }

  public static MetricEvent createSimpleMetric(String metric,
                                               Integer counterValue,
                                               Double timerValue) {
    // No analyzer field is set in this schema, so the metric name is its only required field.
    if (metric == null) {
      throw new IllegalArgumentException("metric is null");
    }

    // Create the MetricEvent for the simple metric schema in the
    // DIODE_ANODE_METRIC_GROUP metric group
    final MetricEvent result = new MetricEvent(DIODE_ANODE_METRIC_GROUP,
                                               SIMPLE_METRIC_SCHEMA);

    // Required Minerva fields (see documentation for particular MetricEvent
    // Schema version to determine type and valid range)
    result.addString(METRIC, metric);

    // Optional Minerva fields (see documentation for particular MetricEvent
    // Schema version to determine type and valid range)
    if (counterValue != null) {
      // The Integer is widened to a long. Counter and timer are each added only when non-null.
      result.addLong(COUNTER, Long.valueOf(counterValue.intValue()));
    }
    if (timerValue != null) {
      result.addDouble(TIMER, timerValue);
    }

    return addPredefined(result);
  }
}
