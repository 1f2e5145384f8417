/*
 * Unchecked exception holding a list of named exceptions, such as the errors that Merge collects
 * from failed sources.
 */
package com.amazon.reactive;

import java.util.ArrayList;
import java.util.List;

/**
 * Exception composed of multiple other exceptions.
 *
 */
public class CompositeException extends RuntimeException {
    public final List<Pair<String, Exception>> exceptions;

    public CompositeException(List<Pair<String, Exception>> exceptions) {
        if (exceptions == null) {
            throw new NullPointerException("exceptions");
        }
        // Copies the list, so later additions to the caller's list do not appear here.
        this.exceptions = new ArrayList<Pair<String, Exception>>(exceptions);
    }

    public List<Pair<String, Exception>> getExceptions() {
        return exceptions;
    }

}
