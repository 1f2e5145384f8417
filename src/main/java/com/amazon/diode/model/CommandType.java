package com.amazon.diode.model;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;

public enum CommandType {

    // Analyze request
    ANALYZE,

    // Identify request to identify Analyzers on a device
    IDENTIFY,

    // Action request, run by ActionReceiver
    ACTION,

    @JsonEnumDefaultValue
    UNKNOWN_COMMAND;

    /**
     * Matching ignores case, so "analyze" gives ANALYZE. Null or unrecognised names return
     * UNKNOWN_COMMAND instead of throwing.
     */
    public static CommandType getCommandFromString(String name) {
        try {
            return Enum.valueOf(CommandType.class, name.toUpperCase());
        } catch (NullPointerException | IllegalArgumentException e) {
            // null or unrecognised names fall back to UNKNOWN_COMMAND
        }
        return UNKNOWN_COMMAND;
    }
}
