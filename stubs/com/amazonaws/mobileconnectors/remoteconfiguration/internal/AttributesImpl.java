package com.amazonaws.mobileconnectors.remoteconfiguration.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the remote-configuration client's client-context attributes (named values
 * describing the device). Against the local file server they select nothing.
 */
public class AttributesImpl {
    private final Map<String, Object> attributes = new HashMap<>();

    /**
     * Sets an attribute.
     */
    public synchronized void a(String name, Object value) {
        attributes.put(name, value);
    }

    /**
     * @return the attribute, or null when unset.
     */
    public synchronized Object b(String name) {
        return attributes.get(name);
    }

    /**
     * @return the attribute when it is of the given type, else null.
     */
    public synchronized <T> T a(String name, Class<T> type) {
        final Object value = attributes.get(name);
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
