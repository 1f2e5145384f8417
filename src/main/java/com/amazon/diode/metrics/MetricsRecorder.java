package com.amazon.diode.metrics;

import android.content.Context;

import com.amazon.diode.utils.Utilities;
import com.amazon.minerva.client.api.AmazonMinerva;
import com.amazon.minerva.client.api.AmazonMinervaClientBuilder;
import com.amazon.minerva.client.api.MetricEvent;

/**
 * @brief used to record metrics
 */
public class MetricsRecorder {

  /**
   * minerva region
   */
  public static final String MINERVA_REGION = "us-east-1";

  /**
   * Android context used to build the Minerva client
   */
  public final Context context;

  /**
   * start time
   */
  public final long startTime;

  /**
   * apk version
   */
  public final String apkVersion;


  /**
   * @brief constructor
   *
   * @param context
   * Android context
   *
   * @throws IllegalArgumentException
   * thrown if context is null
   */
  public MetricsRecorder(Context context) {

    // A context is required because every send builds a Minerva client from it.
    if (context == null) {
      throw new IllegalArgumentException("context is null");
    }

    this.context = context;
    // Every timer value measures from this point. A recorder reused across several operations
    // therefore reports the time since it was built, not per operation.
    this.startTime = Utilities.getRealtime();
    this.apkVersion = Utilities.getApkVersion(context);
  }


  /**
   * @brief construct a simple minerva MetricEvent and sends it to minerva
   *
   * @param methodName
   * name of the method where the metric is captured
   *
   * @param minervaCounterName
   * name of the metric to record
   *
   * @param counterValue
   * the value of the counter
   *
   * @param timerValue
   * the timer value
   *
   * @throws IllegalArgumentException
   * thrown if both counterValue and timerValue are null
   */
  private void countAndTime(String methodName, String minervaCounterName,
                            Integer counterValue, Double timerValue) {

    // At least one of count or timer must be present, otherwise the event would carry only its
    // name and the predefined fields.
    if (counterValue == null && timerValue == null) {
      throw new IllegalArgumentException();
    }

    // Create a simple MetricEvent in the diode metric group
    final MetricEvent me = MinervaMetricEventFactory.createSimpleMetric(
      minervaCounterName, counterValue, timerValue);

    recordMinervaMetricEvent(me);
  }

  /**
   * @brief get the receiver's start time
   *
   * @return This receiver's start time
   */
  public long getStartTime() {
    return startTime;
  }

  /**
   * @brief records count into Minerva
   *
   * @param methodName
   * name of the method where the metric is captured
   *
   * @param counterName
   * name of the counter to record
   *
   * @throws IllegalArgumentException
   * thrown if methodName or counterName are null
   */
  public void recordCount(String methodName, String counterName) {

    if (methodName == null) {
      throw new IllegalArgumentException("methodName is null");
    }
    if (counterName == null) {
      throw new IllegalArgumentException("counterName is null");
    }

    // Delegates with a count of 1.
    recordCount(methodName, counterName, Integer.valueOf(1));
  }

  /**
   * @brief records count and total time into minerva
   *
   * @param methodName
   * caller's method name
   *
   * @param counterName
   * name of the counter to record
   *
   * @throws IllegalArgumentException
   * thrown if methodName or counterName is null
   */
  public void recordCountAndTime(String methodName, String counterName) {

    if (methodName == null) {
      throw new IllegalArgumentException("methodName is null");
    }
    if (counterName == null) {
      throw new IllegalArgumentException("counterName is null");
    }

    recordCountAndTime(methodName, counterName, 1);
  }

  /**
   * @brief records the minerva metric event
   *
   * @param me
   * minerva metric event
   */
  public void recordMinervaMetricEvent(MetricEvent me) {

    // Each event builds its own client, records once and shuts the client down, so no client
    // outlives a call.
    final AmazonMinerva minervaClientWrapper =
      AmazonMinervaClientBuilder.standard(context)
      .withRegion(MINERVA_REGION)
      .build();

    minervaClientWrapper.record(me);

    minervaClientWrapper.shutdown();
  }

  /**
   * @brief records the total time into minerva
   *
   * @param methodName
   * caller's method name
   *
   * @param timerName
   * name of the timer minerva metric
   *
   * @throws IllegalArgumentException
   * thrown if methodName or timerName is null
   */
  public void recordTime(String methodName, String timerName) {

    if (methodName == null) {
      throw new IllegalArgumentException("methodName is null");
    }
    if (timerName == null) {
      throw new IllegalArgumentException("counterName is null");
    }

    // For example, a start of 2000 and a current realtime of 2500 give 500.0, sent as a timer with
    // no counter.
    double totalTime = Utilities.getRealtime() - startTime;
    countAndTime(methodName, timerName, null, totalTime);
  }

  /**
   * @brief records count into Minerva
   *
   * @param methodName
   * name of the method where the metric is captured
   *
   * @param counterName
   * name of the counter to record
   *
   * @param count
   * number of metrics seen
   *
   * @throws IllegalArgumentException
   * thrown if methodName or counterName are null
   */
  public void recordCount(String methodName, String counterName,
                          Integer count) {

    if (methodName == null) {
      throw new IllegalArgumentException("methodName is null");
    }
    if (counterName == null) {
      throw new IllegalArgumentException("counterName is null");
    }

    // A null count passes the checks here, but countAndTime then throws because no timer is given
    // either.
    countAndTime(methodName, counterName, count, null);
  }

  /**
   * @brief records count and total time into minerva
   *
   * @param methodName
   * caller's method name
   *
   * @param counterName
   * name of the counter to record
   *
   * @param count
   * count of events to record
   *
   * @throws IllegalArgumentException
   * thrown if methodName or counterName is null
   */
  public void recordCountAndTime(String methodName,
                                 String counterName,
                                 int count) {

    if (methodName == null) {
      throw new IllegalArgumentException("methodName is null");
    }
    if (counterName == null) {
      throw new IllegalArgumentException("counterName is null");
    }

    // The count and the elapsed time are sent together in one event.
    double totalTime = Utilities.getRealtime() - startTime;
    countAndTime(methodName, counterName, count, totalTime);
  }
}
