package com.amazon.dcp.messaging;

import android.content.Intent;

/**
 * Stand-in for a cloud-to-device message delivered by the device messaging service. The service
 * delivers it as a broadcast with action {@link #ACTION_MESSAGE_RECEIVED}, sent with permission
 * {@link #PERMISSION_SEND_MESSAGE}, whose extra {@link #EXTRA_PAYLOAD} (a byte array) holds the
 * message payload.
 */
public class Message {

    /**
     * Action of the broadcast that delivers a message to the app.
     */
    public static final String ACTION_MESSAGE_RECEIVED =
            "com.amazon.dcp.messaging.action.MESSAGE_RECEIVED";

    /**
     * Permission the sender of {@link #ACTION_MESSAGE_RECEIVED} holds (the receiver requires it).
     */
    public static final String PERMISSION_SEND_MESSAGE =
            "com.amazon.dcp.messaging.permission.SEND_MESSAGE";

    /**
     * Byte-array extra holding the message payload.
     */
    public static final String EXTRA_PAYLOAD = "com.amazon.dcp.messaging.extra.PAYLOAD";

    private final byte[] payload;

    private Message(byte[] payload) {
        this.payload = payload;
    }

    /**
     * @param intent a delivered broadcast.
     * @return the message it carries, or null when the intent is null or has no payload.
     */
    public static Message constructMessageFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        final byte[] payload = intent.getByteArrayExtra(EXTRA_PAYLOAD);
        return payload == null ? null : new Message(payload);
    }

    /**
     * @return the message payload.
     */
    public byte[] getPayload() {
        return payload;
    }
}
