package com.amazon.dcp.messaging;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the device messaging client's outgoing queue. Nothing leaves the machine: each
 * queued message is written as one file that a run reads back.
 *
 * <p>Layout: directory {@code <files dir>/dcp-messaging/outbox/} (the app's
 * {@link Context#getFilesDir()}), one file per message named
 * {@code <epoch millis, 13 digits>-<sequence, 6 digits>.msg}, so name order is queue order. Each
 * file is written whole (to a ".tmp" file, then renamed) and holds, in
 * {@link java.io.DataOutputStream} encoding:
 * <ol>
 *     <li>{@code writeUTF}: the topic;</li>
 *     <li>{@code writeUTF}: the directed id of the user it is sent as, "" for the device;</li>
 *     <li>{@code writeInt}: the payload length, then the payload bytes exactly as handed over
 *     (the app hands a gzip-compressed payload).</li>
 * </ol>
 */
public final class MessagingHelper {

    /**
     * Directory under the app's files dir holding the queued messages.
     */
    public static final String OUTBOX_DIR = "dcp-messaging/outbox";

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private MessagingHelper() {
    }

    /**
     * Queues a message sent as a user.
     *
     * @throws OdotQueueMessageException when the topic is null or empty, the payload is null or
     * the file cannot be written.
     */
    public static void queueMessageAsUser(Context context, String directedId, String topic,
                                          byte[] payload, DeliveryOption... options) {
        queue(context, directedId == null ? "" : directedId, topic, payload);
    }

    /**
     * Queues a message sent as the device.
     *
     * @throws OdotQueueMessageException when the topic is null or empty, the payload is null or
     * the file cannot be written.
     */
    public static void queueMessage(Context context, String topic, byte[] payload,
                                    DeliveryOption... options) {
        queue(context, "", topic, payload);
    }

    private static void queue(Context context, String directedId, String topic, byte[] payload) {
        if (topic == null || topic.isEmpty()) {
            throw new OdotQueueMessageException("No topic");
        }
        if (payload == null) {
            throw new OdotQueueMessageException("No payload");
        }
        final File outbox = new File(context.getFilesDir(), OUTBOX_DIR);
        final String name = String.format(Locale.ROOT, "%013d-%06d",
                System.currentTimeMillis(), SEQUENCE.incrementAndGet());
        final File tmp = new File(outbox, name + ".tmp");
        try {
            if (!outbox.isDirectory() && !outbox.mkdirs()) {
                throw new IOException("Cannot create " + outbox);
            }
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
                out.writeUTF(topic);
                out.writeUTF(directedId);
                out.writeInt(payload.length);
                out.write(payload);
            }
            if (!tmp.renameTo(new File(outbox, name + ".msg"))) {
                throw new IOException("Cannot rename " + tmp);
            }
        } catch (IOException e) {
            tmp.delete();
            throw new OdotQueueMessageException("Cannot queue message for topic " + topic, e);
        }
    }
}
