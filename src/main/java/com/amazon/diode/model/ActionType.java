/*
 * Maps a requested action name to an enum constant, ignoring case, and falls back to
 * UNKNOWN_ACTION for null or unmatched input; Jackson also uses UNKNOWN_ACTION for unrecognized
 * JSON values.
 */
package com.amazon.diode.model;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;

import java.util.Locale;

/**
 *
 * Enum for Actions requested for Diode
 * above enums should follow the format <actionName></actionName>
 *
 */
public enum ActionType {
    REBOOT,
    @JsonEnumDefaultValue
    UNKNOWN_ACTION,
    MODIFY_ACCESSIBILITY_SETTINGS,
    UPDATE_SOFTWARE;

    public static ActionType getActionFromString(String requestedAction) {
        try {
            // Locale.ROOT keeps "reboot" matching REBOOT on any device locale; a null argument
            // throws NullPointerException here, which the catch turns into UNKNOWN_ACTION.
            return ActionType.valueOf(requestedAction.toUpperCase(Locale.ROOT));
        } catch (NullPointerException | IllegalArgumentException e) {
            return UNKNOWN_ACTION;
        }
    }
}
