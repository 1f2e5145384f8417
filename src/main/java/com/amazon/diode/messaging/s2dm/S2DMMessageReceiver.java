package com.amazon.diode.messaging.s2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.dcp.messaging.Message;
import com.amazon.diode.metrics.MetricsRecorder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @brief used to receive S2DM commands
 *
 * It processes the command asynchronously.
 */
public class S2DMMessageReceiver extends BroadcastReceiver {

  /**
   * tag used for logging
   */
  public static final String TAG =
    S2DMMessageReceiver.class.getCanonicalName();


  @Override
  public void onReceive(Context context, Intent intent) {

    // A null message is only counted, and no asynchronous work or goAsync is started for it.
    final Message message = Message.constructMessageFromIntent(intent);

    if (message != null) {
      // keep the broadcast alive while the message is processed off the main
      // thread
      final PendingResult pendingResult = goAsync();

      // Each message gets its own single-thread executor, so messages run independently. The
      // application context is passed rather than the one given to onReceive. Its thread ends
      // once the message is processed.
      final ExecutorService executor = Executors.newSingleThreadExecutor();
      executor.submit(new S2DMMessageProcessor(context.getApplicationContext(),
                                               message, pendingResult));
      executor.shutdown();
    } else {
      // This runs on the calling thread before onReceive returns.
      new MetricsRecorder(context).recordCount(TAG, "NullMessageReceived");
    }
  }
}
