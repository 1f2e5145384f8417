package com.amazon.reactive;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A default implementation of {@link IPublisher}. A publisher provides the IDataProvider used by underlying logic.
 *
 */
public class PublisherImpl<T> implements IPublisher<T> {

    public static final String TAG = "PublisherImpl";

    // the provider of the data, it will be called by the logic in this class when a publisher is created via a call
    // to subscribe
    public IDataProvider<T> dataProvider;
    /**
     * Allows one subscribe per publisher; once set it also blocks observeOn and publishOn.
     */
    public AtomicBoolean isSubscribed = new AtomicBoolean(false);
    // executor used to call back to listeners
    public ExecutorService observeOnExecutor;
    // executor used to publish on
    public ExecutorService publishOnExecutor;
    /**
     * Non-null only after toBlocking; subscribe then waits for a terminal signal.
     */
    public CountDownLatch countDownLatch;

    /**
     * Create a new subscription.
     *
     * @return The new subscription.
     */
    public ISubscription createSubscription() {
        // Named after the provider, so withProvider must have been called first.
        return new Subscription(getName());
    }

    @Override
    public IPublisher<T> filter(final Predicate<? super T> predicate) {
        // The filtered publisher's provider subscribes to this publisher when it is itself
        // subscribed. This publisher's single subscribe is used up by that.
        IDataProvider<T> dataProvider = new DataProviderImpl<T>() {

            @Override
            public void provide(final ISubscriber<T> subscriber) {
                UpstreamFilteringSubscriber<T> filteringSubscriber = new UpstreamFilteringSubscriber<T>(subscriber,
                        getSubscription(), predicate);
                PublisherImpl.this.subscribe(filteringSubscriber);
            }

            @Override
            public String getName() {
                return "RxFilter";
            }

        };

        return new PublisherImpl<T>().withProvider(dataProvider);
    }

    @Override
    public String getName() {
        // Throws NullPointerException if withProvider was never called.
        return dataProvider.getName();
    }

    @Override
    public <R> IPublisher<R> map(final Func<? super T, ? extends R> mapFunction) {
        IDataProvider<R> dataProvider = new DataProviderImpl<R>() {

            @Override
            public void provide(final ISubscriber<R> subscriber) {
                // As in filter, this publisher's single subscribe is used up when the mapped
                // publisher is subscribed.
                UpstreamMappingSubscriber<T, R> mappingSubscriber = new UpstreamMappingSubscriber<T, R>(subscriber,
                        getSubscription(), mapFunction);
                PublisherImpl.this.subscribe(mappingSubscriber);
            }

            @Override
            public String getName() {
                return "RxMapper";
            }

        };

        return new PublisherImpl<R>().withProvider(dataProvider);
    }

    @Override
    public IPublisher<T> observeOn(ExecutorService executor) {
        if (executor == null) {
            throw new NullPointerException("executor");
        }
        // The executors are read when subscribe builds the wrapper, so later changes would have no
        // effect; they are rejected instead.
        if (isSubscribed.get()) {
            throw new IllegalStateException("Already subscribed");
        }

        this.observeOnExecutor = executor;
        return this;
    }

    @Override
    public IPublisher<T> publishOn(ExecutorService executor) {
        if (executor == null) {
            throw new NullPointerException("executor");
        }
        if (isSubscribed.get()) {
            throw new IllegalStateException("Already subscribed");
        }

        this.publishOnExecutor = executor;
        return this;
    }

    @Override
    public ISubscription subscribe(final ISubscriber<T> subscriber) {
        if (subscriber == null) {
            throw new NullPointerException("subscriber");
        }
        // compareAndSet checks and marks in one atomic step, so two racing subscribe calls cannot
        // both go ahead.
        if (!isSubscribed.compareAndSet(false, true)) {
            throw new IllegalStateException("Already subscribed");
        }

        // The wrapper captures the executor and latch now; a later toBlocking call does not affect
        // this subscription.
        final SubscriberWrapper<T> subscriberWrapper = new SubscriberWrapper<T>(subscriber,
                observeOnExecutor, countDownLatch);

        // Without publishOn, provide runs on the calling thread, so a synchronous provider may
        // deliver every event before subscribe returns.
        if (publishOnExecutor == null) {
            dataProvider.provide(subscriberWrapper);
        } else {
            // schedule the publishing of items on given executor
            publishOnExecutor.submit(new Runnable() {

                @Override
                public void run() {
                    // Nobody reads the Future, so a failing provide is passed on as onError.
                    try {
                        dataProvider.provide(subscriberWrapper);
                    } catch (Exception e) {
                        subscriberWrapper.onError(e);
                    }
                }

            });
        }

        // Only onCompleted or onError through the wrapper count the latch down; a provider that
        // never finishes keeps this call waiting. An interrupt ends the wait early.
        try {
            if (countDownLatch != null) {
                countDownLatch.await();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // Returns the provider's subscription, which may already be finished or cancelled.
        return dataProvider.getSubscription();
    }


    @Override
    public IPublisher<T> toBlocking() {
        // A count of 1 means one terminal event releases the waiting subscribe. Must be called
        // before subscribe to take effect.
        countDownLatch = new CountDownLatch(1);
        return this;
    }

    /**
     * Setter, which is most useful when using a new instance of PublisherImpl as a container for the backend data
     * provider.
     *
     * @param dataProvider The provider of the data.
     */
    public PublisherImpl<T> withProvider(IDataProvider<T> dataProvider) {
        if (dataProvider == null) {
            throw new NullPointerException("provider");
        }

        this.dataProvider = dataProvider;
        return this;
    }

    /**
     * A filtering subscriber. It overrides {@link #onNext} and only passes {@code T}s down the chain if they return
     * {@code true} from the {@link #predicate}.
     *
     */
    public static class UpstreamFilteringSubscriber<T> implements ISubscriber<T> {

        public final Predicate<? super T> predicate;
        public final ISubscriber<? super T> downstreamSubscriber;
        public final ISubscription downstreamSubscription;

        public UpstreamFilteringSubscriber(ISubscriber<T> downstreamSubscriber, ISubscription downstreamSubscription,
                Predicate<? super T> predicate) {
            this.downstreamSubscriber = downstreamSubscriber;
            this.downstreamSubscription = downstreamSubscription;
            this.predicate = predicate;
        }

        @Override
        public void onCompleted() {
            downstreamSubscriber.onCompleted();
        }

        @Override
        public void onError(Exception error) {
            downstreamSubscriber.onError(error);
        }

        @Override
        public void onNext(final ISubscription subscription, T element) {
            // The element goes downstream only when the predicate holds. Exceptions from the
            // predicate or from downstream onNext become onError; upstream is not cancelled here.
            try {
                if (predicate.test(element)) {
                    downstreamSubscriber.onNext(downstreamSubscription, element);
                }

                // Cancellation is checked after every element, filtered out or not, and passed to
                // the upstream subscription.
                if (downstreamSubscription.isCancelled()) {
                    subscription.cancel();
                }
            } catch (Exception e) {
                // error in predicate, signal onError
                onError(e);
            }

        }

    }

    /**
     * A mapping subscriber. It overrides {@link #onNext} and passes on a mapped value of the {@code T} element in a
     * {@code R} element giving the {@link #mapper}s {@link Func#apply} result.
     *
     */
    public static class UpstreamMappingSubscriber<T, R> implements ISubscriber<T> {

        public final Func<? super T, ? extends R> mapper;
        public final ISubscriber<R> downstreamSubscriber;
        public final ISubscription downstreamSubscription;

        public UpstreamMappingSubscriber(ISubscriber<R> downstreamSubscriber, ISubscription downstreamSubscription,
                Func<? super T, ? extends R> mapper) {
            this.downstreamSubscriber = downstreamSubscriber;
            this.downstreamSubscription = downstreamSubscription;
            this.mapper = mapper;
        }

        @Override
        public void onCompleted() {
            downstreamSubscriber.onCompleted();
        }

        @Override
        public void onError(Exception error) {
            downstreamSubscriber.onError(error);
        }

        @Override
        public void onNext(final ISubscription subscription, T element) {
            // Exceptions from the mapper or from downstream onNext become onError; upstream is not
            // cancelled here.
            try {
                downstreamSubscriber.onNext(downstreamSubscription, mapper.apply(element));

                // Checked after every element, so cancelling downstream stops upstream at the next
                // element.
                if (downstreamSubscription.isCancelled()) {
                    subscription.cancel();
                }
            } catch (Exception e) {
                // error in mapping function, signal onError
                onError(e);
            }

        }

    }

    /**
     * The wrapper subscriber on the user's subscriber used to override the onXXX methods with sinking of the items in
     * a separate executor. It ignores all downstream errors.
     *
     */
    public static class SubscriberWrapper<T> implements ISubscriber<T> {

        public final ISubscriber<T> clientSubscriber;
        public final ExecutorService executor;
        /**
         * The latch is shared with subscribe; only terminal callbacks count it down.
         */
        public final CountDownLatch countDownLatch;

        public SubscriberWrapper(ISubscriber<T> clientSubscriber, ExecutorService executor, CountDownLatch countDownLatch) {
            this.clientSubscriber = clientSubscriber;
            this.executor = executor;
            this.countDownLatch = countDownLatch;
        }

        @Override
        public void onCompleted() {
            sinkDownstream(new Runnable() {
                @Override
                public void run() {
                    // Counts down after the client callback, so a blocking subscribe returns only
                    // after the client has seen completion, also when the callback throws.
                    try {
                        clientSubscriber.onCompleted();
                    } finally {
                        if (countDownLatch != null) {
                            countDownLatch.countDown();
                        }
                    }
                }
            });
        }

        @Override
        public void onError(final Exception exception) {
            sinkDownstream(new Runnable() {
                @Override
                public void run() {
                    try {
                        clientSubscriber.onError(exception);
                    } finally {
                        if (countDownLatch != null) {
                            countDownLatch.countDown();
                        }
                    }
                }
            });
        }

        @Override
        public void onNext(final ISubscription subscription, final T element) {
            sinkDownstream(new Runnable() {
                @Override
                public void run() {
                    // With an executor, onNext tasks run in whatever order the executor gives; a
                    // single-thread executor keeps emission order.
                    clientSubscriber.onNext(subscription, element);
                }
            });
        }

        /**
         * Executes this runnable on the executor if specified, otherwise invoke it in the current thread.
         */
        public void sinkDownstream(Runnable runnable) {
            // Every callback is wrapped so an exception from the client never reaches the provider
            // or the executor.
            SafeRunnable safeRun = new SafeRunnable(runnable);

            if (executor == null) {
                safeRun.run();
            } else {
                // The returned Future is not kept; failures are swallowed inside SafeRunnable
                // anyway.
                executor.submit(safeRun);
            }
        }

        /**
         * Wraps a runnable and safely ignores all the thrown exceptions.
         *
         */
        public static class SafeRunnable implements Runnable {

            public final Runnable runnable;

            public SafeRunnable(Runnable runnable) {
                if (runnable == null) {
                    throw new NullPointerException("runnable");
                }

                this.runnable = runnable;
            }

            @Override
            public void run() {
                // Catches Throwable, errors included, so nothing escapes to the calling thread or
                // executor.
                try {
                    runnable.run();
                } catch (Throwable e) {
                    // ignore
                }
            }

        }

    }

}
