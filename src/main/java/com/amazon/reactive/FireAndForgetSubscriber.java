/*
 * Drops each value it receives; completion and errors go to whatever ValueSubscriber does with
 * them.
 */
package com.amazon.reactive;

/**
 * Subscriber for work started only for its side effects: values, completion and errors are all
 * dropped.
 */
public class FireAndForgetSubscriber<T> extends ValueSubscriber<T> {

    @Override
    public void onNext(ISubscription subscription, T value) {
        // ignore
    }
}
