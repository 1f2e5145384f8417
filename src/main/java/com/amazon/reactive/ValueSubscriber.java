/*
 * Subscriber base that silently drops completion and errors, so subclasses implement only onNext.
 */
package com.amazon.reactive;

public abstract class ValueSubscriber<T> implements ISubscriber<T> {

    @Override
    public void onCompleted() {
        // ignore
    }

    @Override
    public void onError(Exception error) {
        // ignore
    }
}
