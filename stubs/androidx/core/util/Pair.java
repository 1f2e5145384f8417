/*
 * Holds two final values. Unlike androidx's Pair, it does not override equals or hashCode, so two
 * pairs are equal only when they are the same object.
 */
package androidx.core.util;

/**
 * Stand-in for the support library's pair of two values (the rest of that library, see
 * {@link androidx.core.app.JobIntentService}, can't run here).
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
