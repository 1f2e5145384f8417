/*
 * Describes one record of a FIFOFile: its 4-byte length prefix sits at position and its length
 * data bytes follow, so the data spans from position + 4 up to position + 4 + length.
 */
package com.amazon.diode.store;

/**
 * One element of a {@link FIFOFile}: where its record starts and how many data bytes it holds.
 */
public final class Element {
    /**
     * File offset of the element's 4-byte length prefix.
     */
    private final int position;
    /**
     * Number of data bytes after the prefix.
     */
    private final int length;

    public Element(int position, int length) {
        this.position = position;
        this.length = length;
    }

    public int getPosition() {
        return position;
    }

    public int getLength() {
        return length;
    }
}
