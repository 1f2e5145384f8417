/*
 * Models an ANALYZE request as an immutable Lombok value with a request id and optional arguments.
 * Jackson deserializes it through the generated builder. The empty builder declaration only
 * carries annotations, so builder methods use bare field names and unknown JSON fields are
 * ignored. Because command() is a method rather than a field, a payload's "command" key is dropped
 * while parsing.
 */
package com.amazon.diode.command;

import com.amazon.diode.model.CommandType;
import com.amazon.diode.serializable.JsonSerializable;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

/**
 * Represents an ANALYZE command.
 */
@EqualsAndHashCode(callSuper = false)
@JsonDeserialize(builder = AnalyzerCommand.AnalyzerCommandBuilder.class)
@Value
@Builder
@AllArgsConstructor
public class AnalyzerCommand extends JsonSerializable implements ICommand {

    public static final long serialVersionUID = 1L;

    /**
     * Required: Lombok's null check makes building fail with NullPointerException when the payload
     * has no requestId.
     */
    @NonNull
    public String requestId;

    /**
     * Not checked for null, so a payload without args yields a command whose args is null.
     */
    public Map<String, List<String>> args;
    
    @Override
    public CommandType command() {
        return CommandType.ANALYZE;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "")
    public static final class AnalyzerCommandBuilder {
    }

    /**
     * Parses the whole payload through the inherited generic fromJson, fixed to this class.
     */
    public static AnalyzerCommand fromJson(String buffer) {
        return fromJson(buffer, AnalyzerCommand.class);
    }
}
