package com.amazon.dcp.messaging;

/**
 * Stand-in for the device messaging client's failure to queue an outgoing message (unchecked).
 */
public class OdotQueueMessageException extends RuntimeException {
    public OdotQueueMessageException(String message) {
        super(message);
    }

    public OdotQueueMessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
