package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * Stand-in for the account service's customer attribute store (e.g. key "PFM", the customer's
 * preferred marketplace). The run puts the attributes the store holds into {@link #attributes}
 * (default none); they apply to whichever directed id is asked about. An attribute is answered as
 * a Bundle whose {@link #KEY_VALUE} string is the value.
 */
public class CustomerAttributeStore {

    /**
     * Attribute values by key.
     */
    public static final Map<String, String> attributes = new ConcurrentHashMap<>();

    /**
     * Bundle key of an attribute's value.
     */
    public static final String KEY_VALUE = "value";

    /**
     * Options for {@link #getAttribute}.
     */
    public enum GetAttributeOptions {
        /** Fetch the current value rather than a cached one. */
        ForceRefresh
    }

    private CustomerAttributeStore() {
    }

    /**
     * @param context the caller's context.
     * @return the store.
     */
    public static CustomerAttributeStore getInstance(Context context) {
        return new CustomerAttributeStore();
    }

    /**
     * @return the attribute as held now, or null when the store has none.
     */
    public Bundle peekAttribute(String directedId, String key) {
        final String value = attributes.get(key);
        if (value == null) {
            return null;
        }
        final Bundle bundle = new Bundle();
        bundle.putString(KEY_VALUE, value);
        return bundle;
    }

    /**
     * @param callback not used (the result is only given through the returned future).
     * @return a future of the attribute (null when the store has none); already done, as the store
     * is local.
     */
    public Future<Bundle> getAttribute(String directedId, String key, Object callback,
                                       Set<GetAttributeOptions> options) {
        return CompletableFuture.completedFuture(peekAttribute(directedId, key));
    }

    /**
     * @return the value the attribute Bundle holds, or null for a null Bundle.
     */
    public static String getValueOrAttributeDefault(Bundle attribute) {
        return attribute == null ? null : attribute.getString(KEY_VALUE);
    }
}
