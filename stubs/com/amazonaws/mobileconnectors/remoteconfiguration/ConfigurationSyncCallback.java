package com.amazonaws.mobileconnectors.remoteconfiguration;

/**
 * Stand-in for the remote-configuration client's sync outcome callback; exactly one method is
 * called per sync.
 */
public interface ConfigurationSyncCallback {
    /** The fetched configuration differs from the one held before; it is now the held one. */
    void onConfigurationModified(Configuration configuration);

    /** The fetched configuration equals the one held. */
    void onConfigurationUnmodified(Configuration configuration);

    /** No configuration could be fetched. */
    void onFailure(Exception exception);

    /** The sync was refused for now; retry after the given milliseconds. */
    void onThrottle(long millis);
}
