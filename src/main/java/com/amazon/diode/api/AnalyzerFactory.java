package com.amazon.diode.api;

import android.content.Context;

/**
 * An interface to declare as a factory to create and get information about {@link Analyzer}.
 */
public interface AnalyzerFactory {
    /**
     * Called by Registry on every lookup, so each call should return a new analyzer for the given
     * context.
     */
    Analyzer create(Context applicationContext);

    /**
     * Identifier for the analyzer factory to uniquely identify factory.
     *
     * @return A non-null identifier.
     */
    AnalyzerInfo getInfo();
}
