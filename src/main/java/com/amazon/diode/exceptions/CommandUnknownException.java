/*
 * Exception for a command that is not recognised, with four constructors that mirror Exception's
 * own.
 */
package com.amazon.diode.exceptions;

public class CommandUnknownException extends Exception {

    public static final String UNKNOWN_COMMAND = "Unknown Command";

    /**
     * With no arguments, the message defaults to UNKNOWN_COMMAND.
     */
    public CommandUnknownException() {
        super(UNKNOWN_COMMAND);
    }
    public CommandUnknownException(String message) {
        super(message);
    }

    public CommandUnknownException(Throwable cause) {
        super(cause);
    }

    public CommandUnknownException(String message, Throwable cause) {
        super(message, cause);
    }
}
