/*
 * Named subscription whose cancel flag starts false.
 */
package com.amazon.reactive;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A common implementation of {@link ISubscription}.
 *
 */
public class Subscription implements ISubscription {

    public final String name;
    public AtomicBoolean cancelled;

    public Subscription(String name) {
        this.name = name;
        this.cancelled = new AtomicBoolean();
    }

    @Override
    public void cancel() {
        // lazySet makes the write visible only eventually, without a full fence, so isCancelled on
        // another thread may still read false for a short time.
        this.cancelled.lazySet(true);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isCancelled() {
        return cancelled.get();
    }

}
