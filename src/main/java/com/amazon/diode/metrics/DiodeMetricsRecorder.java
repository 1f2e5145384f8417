package com.amazon.diode.metrics;

import android.content.Context;

import com.amazon.diode.api.AnalyzerInfo;
import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.utils.Utilities;

/**
 * @brief used to record metrics specific to diode analyzers
 */
public class DiodeMetricsRecorder extends MetricsRecorder {

  /**
   * analyzer information
   */
  public final AnalyzerInfo analyzerInfo;


  /**
   * @brief constructor
   *
   * @param context
   * Android context
   *
   * @param analyzerInfo
   * diode analyzer information
   *
   * @throws IllegalArgumentException
   * thrown if context is null
   */
  public DiodeMetricsRecorder(Context context, AnalyzerInfo analyzerInfo) {
    // The superclass rejects a null context. analyzerInfo is not checked, so a null one fails only
    // when a record method runs.
    super(context);
    this.analyzerInfo = analyzerInfo;
  }

  /**
   * @brief records that the analyzer has completed by sending a completion
   * metric to minerva
   */
  public void recordCompletion() {

    final String analyzerName = analyzerInfo.getName();
    // Time elapsed since this recorder was built. For example, a start of 1000 and a current
    // realtime of 1750 give 750.0, sent with a count of 1.
    final double totalTime = Utilities.getRealtime() - getStartTime();

    recordMinervaMetricEvent(
      MinervaMetricEventFactory.createAnalyzerCompleted(analyzerName, 1, totalTime));
  }

  /**
   * @brief records that the analyzer has encountered an error by sending an
   * inference count metric named after the exception's class to minerva
   *
   * @param e
   * exception
   */
  public void recordError(Exception e) {

    final String analyzerName = analyzerInfo.getName();
    // The simple class name, for example IllegalStateException, is sent as the inference value in
    // the inference count schema.
    final String result = e.getClass().getSimpleName();

    recordMinervaMetricEvent(
      MinervaMetricEventFactory.createAnalyzerInferenceCount(analyzerName, result));
  }

  /**
   * @brief records the analyzer's inference by sending severity and
   * inference count metrics to minerva
   *
   * @param inferenceDetails
   * analyzer inference
   *
   * @throws IllegalArgumentException
   * thrown if inferenceDetails are null
   */
  public void recordValue(InferenceDetails inferenceDetails) {
    if (inferenceDetails == null) {
      throw new IllegalArgumentException("inferenceDetails is null");
    }

    String analyzerName = this.analyzerInfo.getName();

    // Severity and code must both be non-null, or toString throws before any metric is sent.
    String severity = inferenceDetails.getSeverity().toString();
    String inference = inferenceDetails.getCode().toString();

    // Capture Minerva metric only.
    this.recordMinervaMetricEvent(
      MinervaMetricEventFactory.createAnalyzerSeverityCount(analyzerName, severity));
    // Severity and inference go out as two separate events. If the first send throws, the second
    // is never sent.
    this.recordMinervaMetricEvent(
      MinervaMetricEventFactory.createAnalyzerInferenceCount(analyzerName, inference));
  }
}
