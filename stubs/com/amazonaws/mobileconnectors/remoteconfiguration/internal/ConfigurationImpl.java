package com.amazonaws.mobileconnectors.remoteconfiguration.internal;

import com.amazonaws.mobileconnectors.remoteconfiguration.Configuration;

/**
 * Stand-in for the remote-configuration client's configuration document: its JSON text.
 */
public class ConfigurationImpl implements Configuration {

    /** The JSON text of the document. */
    public final String a;

    public ConfigurationImpl(String json) {
        a = json;
    }
}
