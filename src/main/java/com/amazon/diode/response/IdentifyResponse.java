/*
 * Immutable response value built through a Lombok builder, which Jackson also uses to read it back
 * from JSON in fromJson.
 */
package com.amazon.diode.response;

import com.amazon.diode.model.ResponseType;
import com.amazon.diode.serializable.JsonSerializable;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor
@Builder
@JsonDeserialize(builder = IdentifyResponse.IdentifyResponseBuilder.class)
public class IdentifyResponse extends JsonSerializable {
    public static final long serialVersionUID = 1L;

    @NonNull
    public String directedId;

    @NonNull
    public String dsn;

    public String requestId;

    /**
     * The builder applies this when no value is given, so JSON without the property still reads as
     * IDENTIFY.
     */
    @Builder.Default
    public ResponseType responseType = ResponseType.IDENTIFY;

    public static IdentifyResponse fromJson(final String json) {
        return JsonSerializable.fromJson(json, IdentifyResponse.class);
    }

    /**
     * With an empty prefix, Jackson calls builder methods named exactly like the fields, and
     * unknown JSON properties are skipped instead of failing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "")
    public static final class IdentifyResponseBuilder {
    }
}
