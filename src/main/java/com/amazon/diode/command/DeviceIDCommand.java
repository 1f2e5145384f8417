/*
 * Models an IDENTIFY request as an immutable Lombok value that Jackson builds through its builder,
 * ignoring unknown JSON fields. All four fields are required, so building fails if any is null.
 * command() always reports IDENTIFY, and fromJson parses a whole payload into this type.
 */
package com.amazon.diode.command;

import com.amazon.diode.model.CommandType;
import com.amazon.diode.serializable.JsonSerializable;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

/**
 * Represents an IDENTIFY command.
 */
@EqualsAndHashCode(callSuper = false)
@JsonDeserialize(builder = DeviceIDCommand.DeviceIDCommandBuilder.class)
@Value
@Builder
@AllArgsConstructor
public class DeviceIDCommand extends JsonSerializable implements ICommand {

    public static final long serialVersionUID = 1L;

    /**
     * Lombok's null check applies to this and the three fields below alike, so an absent key stops
     * deserialization with NullPointerException.
     */
    public @NonNull String titleText;

    public @NonNull String contentText;

    public @NonNull String responseDestination;

    public @NonNull String requestId;

    @Override
    public CommandType command() {
        return CommandType.IDENTIFY;
    }

    /**
     * Exists only to hold the Jackson annotations; Lombok generates the builder's body.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "")
    public static final class DeviceIDCommandBuilder {
    }

    /**
     * Delegates to the inherited generic parser, fixed to this class.
     */
    public static DeviceIDCommand fromJson(String buffer) {
        return fromJson(buffer, DeviceIDCommand.class);
    }
}
