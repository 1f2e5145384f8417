/*
 * IOException whose message adds the public location field, if set, after the base message or
 * after "N/A" when there is none.
 */
package com.amazon.org.codehaus.jackson;

import org.codehaus.jackson.JsonLocation;

import java.io.IOException;

/**
 * Intermediate base class for all problems that can be reported by
 * Jackson.
 */
public class JsonProcessingException extends IOException
{
    public JsonLocation location;

    public JsonLocation getLocation()
    {
        return location;
    }

    @Override
    public String getMessage()
    {
        String msg = super.getMessage();
        if (msg == null) {
            msg = "N/A";
        }
        JsonLocation loc = getLocation();
        // For example, the message "bad" with a location set gives "bad", a newline, " at ", then
        // the location's text.
        return loc != null ? msg + "\n at " + loc.toString() : msg;
    }

    @Override
    public String toString()
    {
        return getClass().getName() + ": " + getMessage();
    }
}
