/*
 * Tests the reactive library on plain threads. One test checks that a blocking subscribe returns
 * even when the subscriber's onError or onCompleted throws. The other checks that a merge of many
 * sources, failed from two threads at once, gives one error that holds every source's failure.
 * Both build sources with source(), whose provider only hands each subscriber to an action the
 * test supplies, so the test decides when a source ends and from which thread.
 */
package com.amazon.reactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Blocking subscribe and merged errors, on plain threads.
 */
public class PublisherTest {

    /**
     * The timeout is the real check here. If subscribe hangs after the subscriber throws, the
     * timeout fails the test, and an exception that escapes subscribe fails it too.
     */
    @Test(timeout = 10000)
    public void aBlockingSubscribeReturnsWhenTheSubscribersTerminalCallbackThrows() {
        // Runs the completed path first and the error path second, so each terminal callback gets
        // its turn to throw.
        for (final boolean fail : new boolean[] {false, true}) {
            source(subscriber -> {
                if (fail) {
                    subscriber.onError(new Exception("failed"));
                } else {
                    subscriber.onCompleted();
                }
            }).toBlocking().subscribe(new ISubscriber<String>() {
                @Override
                public void onError(Exception error) {
                    throw new IllegalStateException("subscriber failed");
                }

                @Override
                public void onCompleted() {
                    throw new IllegalStateException("subscriber failed");
                }

                @Override
                public void onNext(ISubscription subscription, String value) {
                }
            });
        }
    }

    @Test
    public void aMergeOfSourcesFailingTogetherOnTwoThreadsReportsEveryError() throws Exception {
        final int sources = 20000;
        final Exception failure = new Exception("failed");
        // Each round two threads fail half the sources each at the same time.
        for (int round = 0; round < 20; round++) {
            final List<ISubscriber<String>> pending = new ArrayList<>();
            List<IPublisher<String>> publishers = new ArrayList<>();
            for (int i = 0; i < sources; i++) {
                // The provider only records its subscriber, so every source stays open until one
                // of the threads below fails it.
                publishers.add(source(pending::add));
            }
            final AtomicReference<Exception> merged = new AtomicReference<>();
            final CountDownLatch done = new CountDownLatch(1);
            Merge.merge(publishers).subscribe(new ValueSubscriber<String>() {
                @Override
                public void onNext(ISubscription subscription, String value) {
                }

                @Override
                public void onError(Exception error) {
                    merged.set(error);
                    done.countDown();
                }
            });
            // Two parties, one per thread. Both threads are released together, so their onError
            // calls overlap as much as possible.
            final CyclicBarrier start = new CyclicBarrier(2);
            // Each half covers 10000 of the recorded subscribers. The halves are taken right after
            // subscribe, so every provider must have run by then.
            for (final List<ISubscriber<String>> half : List.of(pending.subList(0, sources / 2),
                    pending.subList(sources / 2, sources))) {
                new Thread(() -> {
                    try {
                        start.await();
                    } catch (Exception e) {
                        // A broken barrier ends the thread without failing any source. The latch
                        // then times out and the assertion below reports it.
                        return;
                    }
                    half.forEach(subscriber -> subscriber.onError(failure));
                }).start();
            }
            assertTrue("the merge never finished", done.await(10, TimeUnit.SECONDS));
            // Every source fails with the same Exception instance, so this count of 20000 holds
            // only if the merged error keeps duplicates. The cast fails if the merge reports
            // anything other than a CompositeException.
            assertEquals(sources, ((CompositeException) merged.get()).getExceptions().size());
        }
    }

    /**
     * A source whose provider does what the given action does with its subscriber.
     */
    private static IPublisher<String> source(final Consumer<ISubscriber<String>> provide) {
        return new PublisherImpl<String>().withProvider(new DataProviderImpl<String>() {
            @Override
            public void provide(ISubscriber<String> subscriber) {
                provide.accept(subscriber);
            }

            @Override
            public String getName() {
                return "source";
            }
        });
    }
}
