/*
 * Routes a JSON payload to the matching command class. It reads the text into a tree once, only to
 * find the "command" name. It then parses the full string again into ANALYZE, IDENTIFY or ACTION
 * types. Parse errors become IllegalArgumentException.
 */
package com.amazon.diode.command;

import com.amazon.diode.exceptions.CommandUnknownException;
import com.amazon.diode.model.CommandType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;

/**
 * Class for creating different types of commands from a json payload.
 */
@UtilityClass
public class CommandFactory {

    /**
     * One shared mapper used only for the tree read; the typed parse goes through each command's
     * own fromJson.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    public static final String PAYLOAD_COMMAND_FIELD = "command";

    /**
     * Method to convert a json payload into the matching command
     *
     * @param json json payload
     * @return generic command
     */
    @SneakyThrows
    public ICommand getCommandFromJson(@NonNull String json)  {
        try {
            final JsonNode root = OBJECT_MAPPER.readTree(json);

            // A missing field and a field holding JSON null are both rejected.
            if (!root.hasNonNull(PAYLOAD_COMMAND_FIELD)) {
                throw new IllegalArgumentException("Command field is missing in the json");
            }

            // Upper-casing lets payloads send lower- or mixed-case names such as "analyze".
            CommandType command = CommandType.getCommandFromString(root.get(PAYLOAD_COMMAND_FIELD).asText().toUpperCase());
            switch (command) {
                case ANALYZE:
                    return AnalyzerCommand.fromJson(json);
                case IDENTIFY:
                    return DeviceIDCommand.fromJson(json);
                case ACTION:
                    return ActionCommand.fromJson(json);
                default:
                    throw new CommandUnknownException();
            }
        } catch (IOException e) {
            // Wraps Jackson's IOException, so callers see bad JSON as an IllegalArgumentException
            // with the cause attached.
            throw new IllegalArgumentException("Unable to create command object, invalid json", e);
        }
    }
}
