/*
 * Unchecked base exception for the Ion types, with an optional message.
 */
package com.amazon.ion;

public class IonException extends RuntimeException
{
    public IonException() {}

    public IonException(String message)
    {
        super(message);
    }
}
