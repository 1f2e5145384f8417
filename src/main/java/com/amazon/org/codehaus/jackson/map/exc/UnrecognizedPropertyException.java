/*
 * Mapping exception subtype that keeps the inherited reference-chain message unchanged.
 */
package com.amazon.org.codehaus.jackson.map.exc;

import com.amazon.org.codehaus.jackson.map.JsonMappingException;

public class UnrecognizedPropertyException extends JsonMappingException
{
}
