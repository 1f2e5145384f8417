/*
 * Bound service that takes analysis requests from other processes over Messenger IPC and answers
 * them asynchronously. onBind wraps an AnalysisRequestHandler in a Messenger and returns its
 * binder, and each incoming Message reaches handleMessage, which calls parseRequest to validate
 * it. On any bad input, parseRequest logs, counts a metric and returns null, and the handler then
 * drops the message without replying. A valid command goes to the shared
 * AnalysisProvider.EXECUTOR. Each AnalyzerResponse it emits is turned by createResponseMessage
 * into a reply that is sent to the caller's replyTo messenger.
 */
package com.amazon.diode.ipc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.amazon.diode.analysis.AnalysisExecutor;
import com.amazon.diode.analysis.AnalysisProvider;
import com.amazon.diode.command.AnalyzerCommand;
import com.amazon.diode.metrics.MetricsRecorder;
import com.amazon.diode.response.AnalyzerResponse;
import com.amazon.reactive.ISubscription;
import com.amazon.reactive.ValueSubscriber;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.Data;
import lombok.NonNull;
import lombok.SneakyThrows;

public class AnalysisService extends Service {
    public static final String TAG = AnalysisService.class.getCanonicalName();

    /**
     * The highest request version that is answered, also stamped into every reply; parseRequest
     * refuses requests that declare a larger version.
     */
    public static final int NEW_ANALYSIS_API_VERSION = 1;

    public static final String BAD_REQUEST_METRIC_PREFIX = "BadNewAnalysisRequest_";

    /**
     * Replaced on every onBind call by a messenger around a fresh handler.
     */
    public Messenger messenger;

    @Data
    public static class AnalysisRequest {

        @NonNull
        public Messenger callbackMessenger;

        @NonNull
        public AnalyzerCommand analyzerCommand;
    }

    public static class AnalysisRequestHandler extends Handler {
        public final AnalysisExecutor analysisExecutor;
        public final Context applicationContext;
        public final MetricsRecorder metrics;

        /**
         * The no-argument Handler super constructor binds this handler to the looper of the thread
         * that builds it. Only the application context is kept, and a null context is rejected.
         */
        public AnalysisRequestHandler(@NonNull Context context, AnalysisExecutor analysisExecutor) {
            if (context == null) {
                throw new IllegalArgumentException("context is null");
            }

            this.applicationContext = context.getApplicationContext();
            this.metrics = new MetricsRecorder(applicationContext);
            this.analysisExecutor = analysisExecutor;
        }

        @Override
        public void handleMessage(@NonNull final Message message) {
            if (message == null) {
                throw new IllegalArgumentException("message is null");
            }

            // Taken before parsing, so the time passed to the executor is the moment the message
            // arrived.
            long requestTime = System.currentTimeMillis();

            final AnalysisRequest analysisRequest = parseRequest(metrics, message);

            if (analysisRequest == null) {
                return;
            }

            // A new single-thread executor is made for each request, so replies are sent on that
            // thread rather than on the handler's thread.
            final ExecutorService deliveryExecutor = Executors.newSingleThreadExecutor();
            analysisExecutor.execute(applicationContext, metrics, analysisRequest.getAnalyzerCommand(), requestTime)
                    .publishOn(deliveryExecutor).subscribe(new ValueSubscriber<AnalyzerResponse>() {
                @Override
                public void onNext(ISubscription subscription, AnalyzerResponse value) {
                    metrics.recordCountAndTime(TAG, "LocallyConsumedAnalysisResponse");
                    Message responseMessage = createResponseMessage(value);
                    //send message to caller
                    try {
                        // If the client has gone, send throws RemoteException, which is logged and
                        // counted but not rethrown.
                        analysisRequest.getCallbackMessenger().send(responseMessage);
                    } catch (RemoteException e) {
                        Log.w(TAG, "Client stopped listening before response sent.");
                        metrics.recordCount(TAG, "ClientStoppedListeningBeforeResponse");
                    }
                }
            });
            // subscribe has handed the executor its only task; its thread ends once that is done.
            deliveryExecutor.shutdown();
        }
    }

    @VisibleForTesting
    @Nullable
    public static AnalysisRequest parseRequest(MetricsRecorder metrics, Message message) {
        if (metrics == null) {
            throw new IllegalArgumentException("metrics is null");
        }
        if (message == null) {
            throw new IllegalArgumentException("message is null");
        }

        // Verify message is a request
        if (message.what != 1) {
            Log.e(TAG, String.format("Wrong message type, expected request analysis (%d), got %d",
                    1,
                    message.what));
            metrics.recordCount(TAG, BAD_REQUEST_METRIC_PREFIX + "WrongMessageType");

            return null;
        }

        // Find callback messenger
        Messenger callbackMessenger = message.replyTo;

        if (callbackMessenger == null) {
            Log.e(TAG, "No callback messenger found.");
            metrics.recordCount(TAG, BAD_REQUEST_METRIC_PREFIX + "MissingCallbackMessenger");

            return null;
        }

        // Find data
        Bundle data = message.getData();

        if (data == null) {
            Log.e(TAG, "No data found");
            metrics.recordCount(TAG, BAD_REQUEST_METRIC_PREFIX + "MissingData");
            return null;
        }

        // Find API version
        int apiVersion = data.getInt("EXTRA_API_VERSION", -1);
        if (apiVersion == -1) {
            Log.e(TAG, "No API version found.");
            metrics.recordCount(TAG, BAD_REQUEST_METRIC_PREFIX + "MissingApiVersion");
            return null;
        }

        if (apiVersion > NEW_ANALYSIS_API_VERSION) {
            Log.e(TAG, "Requester has newer API version than Diode package. Not answering request.");
            metrics.recordCount(TAG, BAD_REQUEST_METRIC_PREFIX + "RequesterHasNewerApi");
            return null;
        }

        // Find analyzer command
        String analyzerCommandJson = data.getString("EXTRA_ANALYZER_COMMAND");

        if (analyzerCommandJson == null) {
            Log.e(TAG, "No analyzer command found.");
            metrics.recordCount(TAG, BAD_REQUEST_METRIC_PREFIX + "MissingAnalyzerCommand");
            return null;
        }

        AnalyzerCommand analyzerCommand;
        try {
            // Only IllegalArgumentException from parsing is caught; any other exception escapes
            // into handleMessage.
            analyzerCommand = AnalyzerCommand.fromJson(analyzerCommandJson);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid analyzer command", e);
            metrics.recordCount(TAG, BAD_REQUEST_METRIC_PREFIX + "InvalidAnalyzerCommand");
            return null;
        }

        return new AnalysisRequest(callbackMessenger, analyzerCommand);
    }

    @VisibleForTesting
    @NonNull
    @SneakyThrows(JsonProcessingException.class)
    public static Message createResponseMessage(@NonNull AnalyzerResponse analyzerResponse) {
        if (analyzerResponse == null) {
            throw new IllegalArgumentException("analyzerResponse is null");
        }

        Bundle responseBundle = new Bundle();

        responseBundle.putInt("EXTRA_API_VERSION", NEW_ANALYSIS_API_VERSION);
        responseBundle.putString("EXTRA_ANALYZER_RESPONSE", analyzerResponse.toJson());

        // 2 is the analysis response message type
        Message responseMessage = Message.obtain(null, 2);

        // The reply has no target handler, so it reaches the client only through the replyTo
        // messenger's send.
        responseMessage.setData(responseBundle);

        return responseMessage;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind builds a new handler and MetricsRecorder around the shared
        // AnalysisProvider.EXECUTOR, with the service passed as the context.
        this.messenger = new Messenger(new AnalysisRequestHandler(this, AnalysisProvider.EXECUTOR));

        return this.messenger.getBinder();
    }
}
