/*
 * Delivers byte payloads to ODOT topics: each payload is gzip-compressed, queued through
 * MessagingHelper, and followed by a flush request to the messaging package. sendResponse and
 * sendEvent derive the topic from the device marketplace (Utilities.getPfm) and the trigger type,
 * then both call sendResponseForTopic, which also takes explicit topics directly. Topic lookup
 * uses two fixed maps and falls back to a default topic, and every derived topic gets the ".prod"
 * suffix. A compression failure falls back to the raw payload, and a queuing failure is caught and
 * counted instead of reaching the caller.
 */
package com.amazon.diode.messaging;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.dcp.messaging.DeliveryOption;
import com.amazon.dcp.messaging.MessagingHelper;
import com.amazon.dcp.messaging.OdotQueueMessageException;
import com.amazon.diode.api.Messenger;
import com.amazon.diode.metrics.MetricsRecorder;
import com.amazon.diode.metrics.MinervaMetricEventFactory;
import com.amazon.diode.model.AnalyzerTriggerType;
import com.amazon.diode.utils.Utilities;
import com.amazon.minerva.client.api.MetricEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * The <code>ODOTMessageHandler</code> compresses messages and queues them
 * to the appropriate ODOT topic.
 */
public class ODOTMessageHandler implements Messenger {
    public static final String TAG = ODOTMessageHandler.class.getCanonicalName();

    /**
     * Expected ratio of compressed to uncompressed size, used to size the output buffer.
     */
    public static final double COMPRESSED_DATA_SIZE_RATIO_PREDICTION = .6;

    public static final String DEFAULT_TOPIC = "d2cs.diode.ondemand.na";
    public static final String PROD_POSTFIX = ".prod";
    public static final String GAMMA_POSTFIX = ".gamma";
    /**
     * Marketplace id to topic prefix, one map per trigger type; both are unmodifiable views over
     * maps that only the static block below ever held.
     */
    public static final Map<String, String> MARKETPLACE_TO_ONDEMAND_ODOT_TOPIC;
    public static final Map<String, String> MARKETPLACE_TO_PROACTIVE_ODOT_TOPIC;
    static {
        final Map<String, String> onDemandTopics = new HashMap<>();
        final Map<String, String> proactiveTopics = new HashMap<>();
        onDemandTopics.put("ATVPDKIKX0DER", "d2cs.diode.ondemand.na");
        proactiveTopics.put("ATVPDKIKX0DER", "d2cs.diode.proactive.na");
        onDemandTopics.put("A1805IZSGTT6HS", "d2cs.diode.ondemand.eu");
        proactiveTopics.put("A1805IZSGTT6HS", "d2cs.diode.proactive.eu");
        onDemandTopics.put("A1F83G8C2ARO7P", "d2cs.diode.ondemand.eu");
        proactiveTopics.put("A1F83G8C2ARO7P", "d2cs.diode.proactive.eu");
        onDemandTopics.put("A1PA6795UKMFR9", "d2cs.diode.ondemand.eu");
        proactiveTopics.put("A1PA6795UKMFR9", "d2cs.diode.proactive.eu");
        onDemandTopics.put("A1RKKUPIHCS9HS", "d2cs.diode.ondemand.eu");
        proactiveTopics.put("A1RKKUPIHCS9HS", "d2cs.diode.proactive.eu");
        onDemandTopics.put("A1VC38T7YXB528", "d2cs.diode.ondemand.jp");
        proactiveTopics.put("A1VC38T7YXB528", "d2cs.diode.proactive.jp");
        onDemandTopics.put("A21TJRUUN4KGV", "d2cs.diode.ondemand.eu");
        proactiveTopics.put("A21TJRUUN4KGV", "d2cs.diode.proactive.eu");
        onDemandTopics.put("A2EUQ1WTGCTBG2", "d2cs.diode.ondemand.na");
        proactiveTopics.put("A2EUQ1WTGCTBG2", "d2cs.diode.proactive.na");
        onDemandTopics.put("A39IBJ37TRP1C6", "d2cs.diode.ondemand.jp");
        proactiveTopics.put("A39IBJ37TRP1C6", "d2cs.diode.proactive.jp");
        onDemandTopics.put("AD2EMQ3L3PG8S", "d2cs.diode.ondemand.jp");
        proactiveTopics.put("AD2EMQ3L3PG8S", "d2cs.diode.proactive.jp");
        onDemandTopics.put("APJ6JRA9NG5V4", "d2cs.diode.ondemand.eu");
        proactiveTopics.put("APJ6JRA9NG5V4", "d2cs.diode.proactive.eu");
        onDemandTopics.put("A13V1IB3VIYZZH", "d2cs.diode.ondemand.eu");
        proactiveTopics.put("A13V1IB3VIYZZH", "d2cs.diode.proactive.eu");
        onDemandTopics.put("A1AM78C64UM0Y8", "d2cs.diode.ondemand.na");
        proactiveTopics.put("A1AM78C64UM0Y8", "d2cs.diode.proactive.na");
        onDemandTopics.put("A2Q3Y263D00KWC", "d2cs.diode.ondemand.na");
        proactiveTopics.put("A2Q3Y263D00KWC", "d2cs.diode.proactive.na");

        MARKETPLACE_TO_ONDEMAND_ODOT_TOPIC = Collections.unmodifiableMap(onDemandTopics);
        MARKETPLACE_TO_PROACTIVE_ODOT_TOPIC = Collections.unmodifiableMap(proactiveTopics);
    }

    public final Context context;
    public final MetricsRecorder metrics;

    /**
     * ON_DEMAND uses the on-demand map and EVENT the proactive map. Any other trigger type, or a
     * marketplace missing from the chosen map (including a null pfm), falls back to DEFAULT_TOPIC
     * and records an error metric.
     */
    private String getTopicPrefix(final String pfm, final AnalyzerTriggerType triggerType) {
        if (AnalyzerTriggerType.ON_DEMAND.equals(triggerType)) {
            if (MARKETPLACE_TO_ONDEMAND_ODOT_TOPIC.containsKey(pfm)) {
                return MARKETPLACE_TO_ONDEMAND_ODOT_TOPIC.get(pfm);
            }
        } else if (AnalyzerTriggerType.EVENT.equals(triggerType)) {
            if (MARKETPLACE_TO_PROACTIVE_ODOT_TOPIC.containsKey(pfm)) {
                return MARKETPLACE_TO_PROACTIVE_ODOT_TOPIC.get(pfm);
            }
        }
        Log.e(TAG, "Selecting default topic for marketplace : " + pfm);
        metrics.recordCount(TAG, "ErrorDefaultODOTTopicSelected");
        return DEFAULT_TOPIC;
    }

    /**
     * Appends PROD_POSTFIX to the prefix, so an unlisted marketplace yields
     * "d2cs.diode.ondemand.na.prod" for both ON_DEMAND and EVENT.
     */
    private String getTopic(final String pfm, final AnalyzerTriggerType triggerType) {
        String prefix = getTopicPrefix(pfm, triggerType);
        return prefix + PROD_POSTFIX;
    }

    public ODOTMessageHandler(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        this.context = context;
        metrics = new MetricsRecorder(context);
    }

    /**
     * Builds an explicit intent for the messaging package's flush action; sendODOTMessage starts
     * it after each queued message.
     */
    public static Intent flushOdotIntent() {
        Intent flushIntent = new Intent();
        flushIntent.setAction("com.amazon.dcp.messaging.action.FLUSH_MESSAGES");
        flushIntent.setPackage("com.amazon.device.messaging");
        return flushIntent;
    }

    /**
     * Compress message
     *
     * @param payload The message to compress
     * @return The compressed message or the original message if the compression fails
     */
    private byte[] compressMessage(final byte[] payload) {
        // Example: a 1000-byte payload starts with a 600-byte buffer. The stream grows past that
        // if needed, so the ratio only affects the initial allocation.
        final int bufferSize = (int) (payload.length * COMPRESSED_DATA_SIZE_RATIO_PREDICTION);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize);
        GZIPOutputStream gzipOutputStream = null;
        try {
            gzipOutputStream = new GZIPOutputStream(baos);
            try {
                gzipOutputStream.write(payload);
            } finally {
                // Closing finishes the gzip data and writes its trailer, so toByteArray must come
                // after close to return a complete stream.
                gzipOutputStream.close();
            }
            return baos.toByteArray();
        } catch (final IOException e) {
            // On failure a metric is recorded and the uncompressed payload is returned, so it is
            // sent as is.
            Log.e(TAG, "Failed to compress payload of length " + payload.length, e);
            MetricEvent metricEvent = MinervaMetricEventFactory.createPayLoadCompressionFailureCount(
                    e.getClass().getSimpleName());
            metrics.recordMinervaMetricEvent(metricEvent);
        }
        return payload;
    }

    /**
     * A non-empty directedId queues the message as that user; a null or empty one queues it
     * without a user. No delivery options are passed.
     */
    private void sendODOTMessage(final String directedId, final String topic, final byte[] payload) {
        if (directedId != null && !directedId.isEmpty()) {
            MessagingHelper.queueMessageAsUser(context, directedId, topic, payload, new DeliveryOption[0]);
        } else {
            MessagingHelper.queueMessage(context, topic, payload, new DeliveryOption[0]);
        }

        // The flush is requested after every message; if queuing throws, this is not reached and
        // the exception goes to sendResponseForTopic.
        Intent flushOdotIntent = flushOdotIntent();
        context.startService(flushOdotIntent);
    }

    /**
     * Rejects null, then derives the on-demand topic for the device marketplace; CommandHandler
     * uses this when a command names no topic.
     */
    public void sendResponse(final byte[] payload) {
        if (payload == null) {
            throw new IllegalArgumentException("payload is null");
        }

        final String pfm = Utilities.getPfm(context);
        final String odotTopic = getTopic(pfm, AnalyzerTriggerType.ON_DEMAND);
        sendResponseForTopic(AnalyzerTriggerType.ON_DEMAND, payload, odotTopic);
    }

    /**
     * Compresses the payload and queues it for the given topic.
     * @param triggerType The trigger type, used for metrics.
     * @param payload The message to send.
     * @param odotTopic The ODOT topic to send the message to.
     */
    public void sendResponseForTopic(final AnalyzerTriggerType triggerType, final byte[] payload, final String odotTopic) {
        // triggerType only names the metrics here; the topic is used exactly as given.
        final byte[] compressedPayload = compressMessage(payload);
        final String directedId = Utilities.getDirectedId(context);
        try {
            sendODOTMessage(directedId, odotTopic, compressedPayload);
            // The metric name is built from the trigger type, e.g. "ODOTResponseSent_ON_DEMAND".
            metrics.recordCountAndTime(TAG, "ODOTResponseSent_" + triggerType.name());
        } catch (OdotQueueMessageException e) {
            // A queuing failure is recorded twice, once as an event with the trigger type and
            // exception class and once as a plain count; nothing is retried.
            Log.e(TAG, "ODOT message was not queued successfully", e);
            MetricEvent metricEvent = MinervaMetricEventFactory.createSendMessageODOTErrorExceptionCount(
                    triggerType.name(), e.getClass().getSimpleName());
            metrics.recordMinervaMetricEvent(metricEvent);
            metrics.recordCount(TAG, "ErrorOdotQueueMessageException");
        }
    }

    /**
     * Same as sendResponse but with the EVENT trigger type, so the topic comes from the proactive
     * map.
     */
    @Override
    public void sendEvent(final byte[] payload) {
        if (payload == null) {
            throw new IllegalArgumentException("payload is null");
        }

        final String pfm = Utilities.getPfm(context);
        final String odotTopic = getTopic(pfm, AnalyzerTriggerType.EVENT);
        sendResponseForTopic(AnalyzerTriggerType.EVENT, payload, odotTopic);
    }
}
