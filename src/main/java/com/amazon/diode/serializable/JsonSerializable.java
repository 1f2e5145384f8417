package com.amazon.diode.serializable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;

import lombok.NonNull;

/**
 * Convenience class to make an object serializable to JSON
 * using a built-in Jackson object mapper.
 */
public abstract class JsonSerializable implements Serializable {

    public static final long serialVersionUID = 1L;

    /**
     * One mapper is shared by every subclass and thread. The static block below configures it
     * once, before any method of this class can run.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static {
        // Enable unknown enum values to be coerced to the default value for a field
        final DeserializationFeature readUnknownEnumUsingDefault =
                DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE;
        // Jackson configs are immutable, so with(...) only returns a changed copy. setConfig is
        // what installs that copy on the shared mapper.
        OBJECT_MAPPER.setConfig(
                OBJECT_MAPPER.getDeserializationConfig().with(readUnknownEnumUsingDefault)
        );
    }

    /**
     * Deserializes a JSON object into a Java object using reflection.
     *
     * @param json The JSON object serialized as a string
     * @param clazz The runtime class of type T
     * @param <T> The type to be deserialized
     * @return An instance of {@link T} that represents the serialized JSON
     */
    public static <T> T fromJson(@NonNull final String json, final Class<T> clazz) {
        try {
            return OBJECT_MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            // Parse and mapping failures become unchecked, so callers need no checked handling.
            // The original IOException is kept as the cause.
            throw new IllegalArgumentException("Unable to deserialize JSON into object", e);
        }
    }

    /**
     * Serializes an Object into a String using the built-in object mapper. This requires
     * reflection to occur.
     *
     * @see #fromJson(String, Class) 
     * @return The object as a serialized string
     */
    public String toJson() throws JsonProcessingException {
        return OBJECT_MAPPER.writeValueAsString(this);
    }
}
