package com.amazon.reactive;

/**
 * A subscription is used to keep track of the stream of messages. It is created by a {@link IPublisher} when a
 * {@link ISubscriber} is subscribes to data.
 *
 */
public interface ISubscription {

    /**
     * Called to signal the cancellation of the subscription. This will cause the {@link IPublisher} to stop the stream
     * in an orderly fashion.
     */
    void cancel();

    /**
     * @return The name of this subscription.
     */
    String getName();

    /**
     * @return true if the subscription is cancelled, otherwise false.
     */
    boolean isCancelled();
}
