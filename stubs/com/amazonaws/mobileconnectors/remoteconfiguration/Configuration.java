package com.amazonaws.mobileconnectors.remoteconfiguration;

/**
 * Stand-in for the remote-configuration client's view of one configuration document (see
 * {@link com.amazonaws.mobileconnectors.remoteconfiguration.internal.ConfigurationImpl}).
 */
public interface Configuration {
}
