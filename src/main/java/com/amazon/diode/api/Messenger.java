package com.amazon.diode.api;

/**
 * Messenger to publish intermediate events and metrics
 */
public interface Messenger {
    /**
     * Send the event to the messenger.
     *
     * @param buffer A non-null data
     */
    void sendEvent(byte[] buffer);
}
