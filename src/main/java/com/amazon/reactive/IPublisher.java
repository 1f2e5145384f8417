package com.amazon.reactive;

import java.util.concurrent.ExecutorService;

/**
 * Interface of data publisher.
 *
 */
public interface IPublisher<T> {

    /**
     * Boolean predicate.
     *
     */
    public static interface Predicate<T> {
        /**
         * An exception thrown here reaches the downstream subscriber as onError rather than the
         * provider.
         */
        boolean test(T value);
    }

    /**
     * Function.
     *
     */
    public static interface Func<T, R> {
        /**
         * An exception thrown here reaches the downstream subscriber as onError rather than the
         * provider.
         */
        R apply(T value);
    }

    /**
     * Interface to be implemented by data provider.
     *
     */
    public static interface IDataProvider<T> {

        /**
         * Returns the name of the data provider.
         *
         * @return The name of the provider.
         */
        String getName();

        /**
         * Returns the current subscription or a new one if none exists.
         *
         * @return The current subscription.
         */
        ISubscription getSubscription();

        /**
         * The data provider should provide it's data to the given subscriber. When the data provider is done publishing
         * the data it should signal its subscriber via onCompleted. If any error occurs in the process the subscriber
         * should be signalled via onError.
         *
         * @param subscriber The subscriber to consume the data.
         */
        void provide(ISubscriber<T> subscriber);

    }

    /**
     * Builds a new filtered stream from this stream by keeping only the elements matching a predicate.
     * For every element, the function is called and if it returns {@code true}, the element passes
     * the filtering and is passed downstream.
     *
     * @param predicate Applied to every element of this publisher. Only the elements for
     *                  which {@code predicate} returned {@code true} will be in
     *                  the downstream.
     * @return A new filtered publisher.
     */
    IPublisher<T> filter(Predicate<? super T> predicate);

    /**
     * Returns the name of this publisher. Defaults to the name of the data provider.
     *
     * @return The name of the publisher.
     */
    String getName();

    /**
     * Builds a new stream by applying a conversion function to each element.
     * The function is called immediately when a new element arrives. For every input element,
     * the function is called and it is mapped to a new element. The new element is passed downstream.
     *
     * @param mapper   Applied to every element of this publisher. The original element
     *                 is mapped to a new element by the {@code mapper}. All elements in
     *                 the resulting publisher are of this type.
     * @param <R> Output type.
     * @return A new mapped publisher.
     */
    <R> IPublisher<R> map(Func<? super T, ? extends R> mapper);

    /**
     * Specifies the executor for listeners (subscriber). The default is calling them from the same provider's thread.
     *
     * @param executor The executor to use.
     * @return This publisher for chaining calls.
     */
    IPublisher<T> observeOn(ExecutorService executor);

    /**
     * Specifies the {@link ExecutorService} on which the data provider publishes. By default it publishes in the
     * subscribing thread.
     *
     * @return This publisher for chaining calls.
     */
    IPublisher<T> publishOn(ExecutorService executor);

    /**
     * Subscribes initiator to the data stream provided the data provider.
     *
     * @param subscriber The initiator of the stream.
     * @return The resulting subscription.
     */
    ISubscription subscribe(ISubscriber<T> subscriber);

    /**
     * Turns this publisher into a blocking one. The flow is asynchronous, however calling the {@link #subscribe(ISubscriber)}
     * will block until the publisher is done.
     *
     * @return This publisher for chaining calls.
     */
    IPublisher<T> toBlocking();

}
