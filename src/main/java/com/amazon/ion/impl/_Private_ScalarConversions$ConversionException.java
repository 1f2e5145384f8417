package com.amazon.ion.impl;

import com.amazon.ion.IonException;

/**
 * Thrown when a scalar value <strong>cannot</strong> be coerced into the
 * requested type.
 */
public class _Private_ScalarConversions$ConversionException
    extends IonException
{
}
