package com.amazon.reactive;

/**
 * A subscriber of data.
 *
 */
public interface ISubscriber<T> {

    /**
     * Called when the subscribed data provider fails.
     *
     * @param error The error.
     */
    void onError(Exception error);

    /**
     * Called when the subscribed data provider has finished providing it's data.
     */
    void onCompleted();

    /**
     * Called for each available entry.
     *
     * @param subscription The subscription instance for this event.
     * @param value Th entry.
     */
    void onNext(ISubscription subscription, T value);
}
