/*
 * Pairs a low and a high int bound; the channel filter treats both as inclusive.
 */
package com.amazon.diode.channelQualityUtils;

public class IntRange {
    public final int low;
    public final int high;

    public IntRange(int low, int high) {
        this.low = low;
        this.high = high;
    }
}
