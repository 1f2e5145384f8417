package com.amazon.diode.model;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;

public enum AnalyzerTriggerType {
    // Analyzers triggered by an event
    EVENT,
    // Analyzers triggered on demand
    ON_DEMAND,
    // IDENTIFY command
    IDENTIFICATION,

    /**
     * When Jackson's unknown-enum defaulting is enabled, unrecognised trigger names read as OTHER.
     */
    @JsonEnumDefaultValue OTHER
}
