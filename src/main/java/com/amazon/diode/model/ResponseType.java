package com.amazon.diode.model;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This enum defines possible response message types.
 * <p>
 * - ANALYSIS
 * Valid response from an analyze request.
 * <p>
 * - ERROR                    Sent in response  to any request that cannot be executed.
 */
public enum ResponseType {
    /**
     * JSON uses the capitalised names, and toString returns them too. When Jackson's unknown-enum
     * defaulting is enabled, unrecognised types read as ANALYSIS, not ERROR.
     */
    @JsonProperty("Analysis")
    @JsonEnumDefaultValue
    ANALYSIS("Analysis"),

    @JsonProperty("Identify")
    IDENTIFY("Identify"),

    @JsonProperty("Acknowledgment")
    ACKNOWLEDGMENT("Acknowledgment"),

    @JsonProperty("Error")
    ERROR("Error");


    public final String value;

    ResponseType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
