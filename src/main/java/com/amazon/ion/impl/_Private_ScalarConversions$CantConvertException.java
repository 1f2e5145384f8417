package com.amazon.ion.impl;

/**
 * A {@link _Private_ScalarConversions$ConversionException} for values that
 * cannot be converted.
 */
public class _Private_ScalarConversions$CantConvertException
    extends _Private_ScalarConversions$ConversionException
{
}
