/*
 * Conversion exception subtype that adds no fields, constructors or message.
 */
package com.amazon.ion.impl;

public class _Private_ScalarConversions$ValueNotSetException
    extends _Private_ScalarConversions$ConversionException
{
}
