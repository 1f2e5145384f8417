package com.amazon.diode.command;

import com.amazon.diode.model.CommandType;
import com.amazon.diode.serializable.JsonSerializable;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;

/**
 * Command that asks for an action to be run
 *
 */
@Value
@ToString
@EqualsAndHashCode(callSuper = false)
@Builder
@AllArgsConstructor
@JsonDeserialize(builder = ActionCommand.ActionCommandBuilder.class)
public class ActionCommand extends JsonSerializable implements ICommand {
    /**
     * Serialization version for this value class; changing it breaks reading instances serialized
     * with the old value.
     */
    public static final long serialVersionUID = 1L;

    @Getter
    @NonNull
    public final String requestId;

    @Getter
    @NonNull
    public final String actionType;

    /**
     * responseDestination and args have no null check and may be absent.
     */
    @Getter
    public final String responseDestination;

    @Getter
    public final String args;

    @Override
    public CommandType command() {
        // Always ACTION, whatever the fields hold.
        return CommandType.ACTION;
    }

    /**
     * Converts JSON string to a command
     *
     * @param jsonString JSON string
     * @return action command instance
     */
    public static ActionCommand fromJson(final String jsonString) {
        // Passing the class lets Jackson build through the @JsonDeserialize builder.
        return fromJson(jsonString, ActionCommand.class);
    }

    /**
     * Builder used by Jackson to deserialize an action command; unknown properties are ignored
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class ActionCommandBuilder {

    }
}
