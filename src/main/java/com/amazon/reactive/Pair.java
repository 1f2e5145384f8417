/*
 * Holds two values fixed at construction, with no checks. Serialization succeeds only when both
 * values are serializable or null, and the fixed serialVersionUID keeps serialized streams
 * readable.
 */
package com.amazon.reactive;

import java.io.Serializable;

/**
 * Immutable pair of two values; either may be null.
 */
public final class Pair<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A first() {
        return first;
    }

    public B second() {
        return second;
    }
}
