package com.amazon.diode.model;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;

/**
 * Analyzer Run Status.
 * Successful Run- Success
 * Failed Run - Failed
 * If Analysis.json is missing or corrupt - Unknown
 */
public enum AnalyzerRunStatus {
    /**
     * Analyzer Run successful
     */
    SUCCESS,

    /**
     * Analyzer Run failed
     */
    FAILURE,

    /**
     * Analyzer Run status unknown
     */
    @JsonEnumDefaultValue
    UNKNOWN
}
