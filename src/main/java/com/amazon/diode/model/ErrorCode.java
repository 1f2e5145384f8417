package com.amazon.diode.model;

/**
 * <p>This enum defines the possible error codes values of an @{@link ErrorResponse}.
 *
 * <p>0 - no error
 * 1 - unknown command
 * 2 - no analyzers
 */
public enum ErrorCode {
    /**
     * Each code has an explicit value apart from ordinal(), so reordering constants leaves it
     * unchanged.
     */
    NO_ERROR(0),
    UNKNOWN_COMMAND(1),
    NO_ANALYZERS(2);

    public final int value;

    ErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
