/*
 * Ion exception subtype with no message of its own, so getMessage returns null.
 */
package com.amazon.ion;

public class UnexpectedEofException
    extends IonException
{
}
