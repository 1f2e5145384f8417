package com.amazon.diode.command;

import com.amazon.diode.model.CommandType;

/**
 * A command parsed from a request payload.
 */
public interface ICommand {

    /**
     * @return The type of this command, which selects how it is handled.
     */
    CommandType command();
}
