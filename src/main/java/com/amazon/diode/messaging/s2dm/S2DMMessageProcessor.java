package com.amazon.diode.messaging.s2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

import com.amazon.dcp.messaging.Message;
import com.amazon.diode.messaging.CommandHandler;
import com.amazon.diode.metrics.MetricsRecorder;

import java.nio.charset.Charset;

/**
 * @brief processes S2DM messages
 *
 * each message is processed asynchronously
 */
public class S2DMMessageProcessor implements Runnable {

  // Class Fields

  /**
   * tag used for logging
   */
  public static final String TAG =
    S2DMMessageProcessor.class.getCanonicalName();

  // Instance Fields

  /**
   * Android context
   */
  public final Context context;

  /**
   * metrics recorder
   */
  public final MetricsRecorder metricsRecorder;

  /**
   * pending result
   */
  public final BroadcastReceiver.PendingResult pendingResult;

  /**
   * S2DM message
   */
  public final Message message;


  /**
   * @brief constructor
   *
   * @param context
   * Android context
   *
   * @param message
   * S2DM message
   *
   * @param pendingResult
   * an object used by the broadcast receiver receive an S2DM message to
   * process it asynchronously
   *
   * @throws IllegalArgumentException
   * thrown if context, message, or pendingResult are null
   */
  public S2DMMessageProcessor(Context context, Message message,
                              BroadcastReceiver.PendingResult pendingResult) {

    // Checks run in this order, so with several nulls only the first is reported, and no field is
    // assigned until all three pass.
    if (context == null) {
      throw new IllegalArgumentException("context is null");
    } else if (message == null) {
      throw new IllegalArgumentException("message is null");
    } else if (pendingResult == null) {
      throw new IllegalArgumentException("result is null");
    }

    this.context = context;
    this.message = message;
    this.pendingResult = pendingResult;
    // The recorder's start time is fixed here at construction, not when run() starts.
    metricsRecorder = new MetricsRecorder(context);
  }

  @Override
  public void run() {

    // Any exception from decoding, the command or metrics is logged and counted here instead of
    // reaching the executor thread.
    try {
      // The platform default charset decodes the payload bytes, and byte sequences invalid in it
      // are replaced rather than causing a failure.
      final String payload =
        new String(this.message.getPayload(), Charset.defaultCharset());

      new CommandHandler(context)
        .executeCommand(payload);

      // Counted only when executeCommand returns normally.
      metricsRecorder.recordCount(TAG, "MessageProcessed");
    } catch (Exception e) {
      Log.e(TAG, "Exception occurred while processing message", e);
      // If recording this metric throws, the finally block still finishes the pending result.
      metricsRecorder.recordCount(TAG, "ErrorInProcessingMessage");
    } finally {
      // always call finish to notify system that are done with the pending
      // result
      pendingResult.finish();
    }
  }
}
