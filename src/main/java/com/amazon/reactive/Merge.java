package com.amazon.reactive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An utility for publisher functional composition. An example of usage would be a Merge of two publishers into one
 * common publisher. The source publishers could have different downstream subscribers with different values, and the
 * resulting merged one would have the union of two. A typical usage scenario is to have a list of
 * multiple input sources and merge them into an output.
 *
 */
public final class Merge {

    /**
     * Adapter on top of a data provider' subscriber. This function is invoked when new data from an input source is
     * received. This is the place to optionally convert the data to the new merged output.
     *
     */
    public static interface Adapter<T, R> {

        /**
         * Takes the input type and adapts it for a different output type.
         *
         * @param subscription The current subscription.
         * @param input The input item.
         * @return The resulting type.
         */
        R adapt(ISubscription subscription, T input);

    }

    /**
     * A common provider implementation to merge data from various publishers into one merged. Note: this adapter is
     * identical as the input data.
     *
     * @param sources The list of input sources.
     * @return A new publisher with the union of the values of the sources.
     */
    public static <T> IPublisher<T> merge(final List<IPublisher<T>> sources) {

        // Fails fast before any provider or publisher is built.
        if (sources == null) {
            throw new NullPointerException("sources");
        }

        // Identity adapter, so the merged stream carries the source elements unchanged.
        Adapter<T, T> adapter = new Adapter<T, T>() {

            @Override
            public T adapt(ISubscription subscription, T input) {
                return input;
            }

        };

        // The merged publisher has no data of its own; subscribing to it calls provide, which
        // subscribes every source.
        IPublisher.IDataProvider<T> dataProvider = new MergeOnDelayedErrorProvider<T, T>(adapter, sources);

        return new PublisherImpl<T>().withProvider(dataProvider);
    }

    /**
     * A common provider implementation to merge data from various publishers.
     *
     * @param adapter The adapter of the data from the input source.
     * @param sources The input sources to merge.
     * @return The resulting merged stream.
     */
    public static <T, R> IPublisher<R> merge(Adapter<T, R> adapter, List<IPublisher<T>> sources) {

        if (adapter == null) {
            throw new NullPointerException("adapter");
        }

        if (sources == null) {
            throw new NullPointerException("sources");
        }

        IPublisher.IDataProvider<R> dataProvider = new MergeOnDelayedErrorProvider<T, R>(adapter, sources);

        return new PublisherImpl<R>().withProvider(dataProvider);
    }

    /**
     * An implementation of a provider that merges the data coming from various publishers. It subscribes to different
     * sources and overrides the {@link ISubscriber#onNext} in order to adapt the input data to output data.
     * <p>
     * Whenever one of the input streams has an error it is NOT propagated down to the downstream subscriber right
     * away. Instead the following procedure is taken:
     * 1) record the error
     * 2) wait for the rest of the input streams to finish
     * 3) propagate the errors to the downstream subscriber
     *
     */
    public static class MergeOnDelayedErrorProvider<T, R> implements IPublisher.IDataProvider<R> {

        public final Adapter<T, R> adapter;
        /**
         * Counts sources that have not yet finished; completion and error each take one off, and
         * reaching 0 ends the merged stream. Each source must finish exactly once.
         */
        public final AtomicInteger doneCount;
        /**
         * Filled in provide; cancelling the merged subscription cancels each entry added here.
         */
        public final List<ISubscription> sourceSubscriptions = new ArrayList<ISubscription>();
        public final List<IPublisher<T>> sources;

        public ISubscription mergedSubscription;
        // the resulting merged subscriber, there is only one subscriber provided, since Merge is a provider
        public ISubscriber<R> mergedSubscriber;
        /**
         * Errors are kept in arrival order, each paired with its source publisher's name.
         */
        public List<Pair<String, Exception>> errors = Collections.synchronizedList(new ArrayList<Pair<String, Exception>>());

        public MergeOnDelayedErrorProvider(Adapter<T, R> adapter, List<IPublisher<T>> sources) {
            if (adapter == null) {
                throw new NullPointerException("adapter");
            }
            if (sources == null) {
                throw new NullPointerException("sources");
            }

            this.adapter = adapter;
            this.doneCount = new AtomicInteger(sources.size());
            // Sources are copied, so later changes to the caller's list do not change what is
            // subscribed or counted.
            this.sources = new ArrayList<IPublisher<T>>(sources);
        }

        @Override
        public String getName() {
            // The name is the merged subscription's, "MergedProvider".
            return getSubscription().getName();
        }

        @Override
        public synchronized ISubscription getSubscription() {
            if (mergedSubscription == null) {
                mergedSubscription = new MergedSubscription();
            }
            return mergedSubscription;
        }

        @Override
        public void provide(ISubscriber<R> subscriber) {
            if (subscriber == null) {
                throw new NullPointerException("subscriber");
            }

            // Must be set before subscribing the sources, since a source may emit while subscribe
            // is still running.
            this.mergedSubscriber = subscriber;

            for (IPublisher<T> source : sources) {
                // Each source gets its own subscriber carrying its name, so a recorded error can
                // be traced to its source.
                ISubscription sourceSubscription = source.subscribe(new NamedSubscriber(source.getName()));
                this.sourceSubscriptions.add(sourceSubscription);
            }

            // With no sources the count starts at 0 and checkDone never runs, so completion has to
            // be signalled here.
            if (sources.isEmpty()) {
                // if there are no sources just report completeness
                mergedSubscriber.onCompleted();
            }
        }

        /**
         * The subscription of the resulting (merged) stream.
         *
         */
        public class MergedSubscription extends Subscription {

            public MergedSubscription() {
                super("MergedProvider");
            }

            /**
             * Cancels this subscription of the merged stream including all incoming source subscriptions.
             */
            @Override
            public void cancel() {
                // The merged subscription is marked cancelled first, then only the source
                // subscriptions already added are cancelled.
                super.cancel();

                for (ISubscription source : sourceSubscriptions) {
                    source.cancel();
                }
            }
        }

        /**
         * The subscriber of each input stream. This is what gets subscribed to each source. It overrides the
         * {@link ISubscriber#onNext} in order to transform each input data item with the supplied user adapter.
         *
         */
        public class NamedSubscriber implements ISubscriber<T> {

            public final String publisherName;

            public NamedSubscriber(String publisherName) {
                this.publisherName = publisherName;
            }

            /**
             * Only the call that takes the count to exactly 0 notifies, so downstream gets a
             * single terminal signal.
             */
            private void checkDone() {
                // check is all sources are done processing
                int value = doneCount.decrementAndGet();
                // Example: with 3 sources where one fails, nothing is signalled until the third
                // finishes; then onError carries a composite with one entry.
                if (value == 0) {
                    // done, all sources are completed
                    if (errors.isEmpty()) {
                        // all done without an error
                        mergedSubscriber.onCompleted();
                    } else {
                        // notify we have errors
                        mergedSubscriber.onError(new CompositeException(errors));
                    }
                }
            }

            @Override
            public void onCompleted() {
                checkDone();
            }

            @Override
            public void onError(Exception exception) {
                // record the exception for now and continue with the rest
                errors.add(new Pair<String, Exception>(publisherName, exception));
                // An error still counts toward done, so one failing source neither stops the
                // others nor leaves the merge waiting.
                checkDone();
            }

            @Override
            public void onNext(ISubscription subscription, T input) {
                // The subscription passed downstream is the source's own, not the merged one.
                R mergedEntry = adapter.adapt(subscription, input);
                mergedSubscriber.onNext(subscription, mergedEntry);
            }
        }
    }
}
