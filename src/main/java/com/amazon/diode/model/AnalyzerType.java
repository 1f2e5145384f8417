package com.amazon.diode.model;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This class defines the possible Analyzer Types.
 * <p>
 * - DEVICE -   intended for on-device execution.
 * Default type.
 * - CLOUD -    intended for cloud execution.
 */
public enum AnalyzerType {
    /**
     * JSON uses the capitalised names "Device" and "Cloud", not the constant names; toString
     * returns the same text.
     */
    @JsonProperty("Device")
    @JsonEnumDefaultValue
    DEVICE("Device"),

    @JsonProperty("Cloud")
    CLOUD("Cloud");

    public final String value;

    AnalyzerType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
