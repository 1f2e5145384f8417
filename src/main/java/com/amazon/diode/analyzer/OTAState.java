package com.amazon.diode.analyzer;

import a.b.b_2;
import a.b.e;

public enum OTAState {
    /**
     * These ints are stored in shared preferences and joined into otaCode, so renumbering a state
     * changes how stored values and reports read.
     */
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

    /**
     * Returns UNKOWN for any int with no state, never null.
     */
    public static OTAState valueOf(int value) {
        e map = OTAState.map;
        Object found = UNKOWN;
        int index = b_2.a(map.b, map.d, value);
        if (index >= 0) {
            Object[] entries = map.c;
            if (entries[index] != e.e) {
                found = entries[index];
            }
        }
        return (OTAState) found;
    }

    /**
     * This field must stay above the static block: static initializers run in text order, so the
     * block would otherwise see a null map.
     */
    public static e<OTAState> map = new e<>();

    // Insert every state into the sparse array, keyed by its value.
    static {
        // A key already present has its entry replaced; otherwise the negative index is the
        // complement of the slot to insert at.
        for (OTAState state : values()) {
            e map = OTAState.map;
            int key = state.value;
            int index = b_2.a(map.b, map.d, key);
            if (index >= 0) {
                map.c[index] = state;
            } else {
                int insertAt = ~index;
                if (insertAt < map.d) {
                    Object[] entries = map.c;
                    // A slot holding the e.e marker is reused in place, without shifting or
                    // growing.
                    if (entries[insertAt] == e.e) {
                        map.b[insertAt] = key;
                        entries[insertAt] = state;
                        continue;
                    }
                }
                if (map.a_5 && map.d >= map.b.length) {
                    map.d();
                    // The slot is looked up again because map.d() ran before the insert.
                    insertAt = ~b_2.a(map.b, map.d, key);
                }
                int size = map.d;
                if (size >= map.b.length) {
                    int capacity = b_2.a(size + 1);
                    int[] newKeys = new int[capacity];
                    Object[] newEntries = new Object[capacity];
                    int[] keys = map.b;
                    System.arraycopy(keys, 0, newKeys, 0, keys.length);
                    Object[] entries = map.c;
                    System.arraycopy(entries, 0, newEntries, 0, entries.length);
                    map.b = newKeys;
                    map.c = newEntries;
                }
                // Entries from insertAt to the end move up by one to open the slot; the size grows
                // only on this path.
                int moved = map.d - insertAt;
                if (moved != 0) {
                    int[] keys = map.b;
                    System.arraycopy(keys, insertAt, keys, insertAt + 1, moved);
                    Object[] entries = map.c;
                    System.arraycopy(entries, insertAt, entries, insertAt + 1, map.d - insertAt);
                }
                map.b[insertAt] = key;
                map.c[insertAt] = state;
                map.d++;
            }
        }
    }

}
