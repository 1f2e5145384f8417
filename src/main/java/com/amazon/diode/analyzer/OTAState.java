/*
 * Integer-coded states stored in preferences; valueOf(int) maps a stored integer back through a
 * sparse array and falls back to UNKOWN when there is no match.
 */
package com.amazon.diode.analyzer;

import androidx.collection.SparseArrayCompat;

public enum OTAState {
    UNKOWN(-2),
    INIT(-1),
    UNINSTALLED(0),
    INSTALLED(1),
    TAMPERED(2),
    DISABLED(3),
    REENABLED(4);

    public int value;

    OTAState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static OTAState valueOf(int value) {
        return map.get(value, UNKOWN);
    }

    /**
     * Enum constants are built before this field, so the static block below can fill the map.
     */
    public static SparseArrayCompat<OTAState> map = new SparseArrayCompat<>();

    // Insert every state into the sparse array, keyed by its value.
    static {
        for (OTAState state : values()) {
            map.put(state.value, state);
        }
    }

}
