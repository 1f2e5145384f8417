package com.amazon.org.codehaus.jackson.map;

/**
 * Unchecked equivalent to {@link JsonMappingException}
 */
public class RuntimeJsonMappingException extends RuntimeException
{
}
