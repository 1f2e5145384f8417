package com.amazon.org.codehaus.jackson;

/**
 * Exception type for exceptions during JSON writing, such as trying
 * to output content in wrong context (non-matching end-array or end-object,
 * for example).
 */
public class JsonGenerationException extends JsonProcessingException
{
}
