/*
 * Abstract provider that lazily creates one Subscription named after getName, leaving getName and
 * provide to subclasses.
 */
package com.amazon.reactive;

/**
 * Common skeleton implementation of an IDataProvider.
 *
 */
public abstract class DataProviderImpl<T> implements IPublisher.IDataProvider<T> {

    public ISubscription subscription;

    @Override
    public synchronized ISubscription getSubscription() {
        if (subscription == null) {
            subscription = new Subscription(getName());
        }
        return subscription;
    }

}
