package com.amazon.diode.model;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;

/**
 * Severity of an analysis result.
 * Failed Run - Unknown
 * If Analysis.json is missing or corrupt - Unknown
 */
public enum Severity {
    /**
     * Analyzer finds a minor ongoing problem
     */
    INFO,

    /**
     * Analyzer finds a moderate ongoing problem
     */
    WARNING,

    /**
     * Analyzer finds a significant ongoing problem
     */
    MAJOR,

    /**
     * Analyzer finds a critical ongoing problem
     */
    CRITICAL,

    /**
     * Analyzer failed to run. Unknown status of network quality.
     */
    @JsonEnumDefaultValue
    UNKNOWN
}
