/*
 * Shared single-character codes and a delimiter for event strings, plus a helper that gives the
 * current time as whole epoch seconds in text form.
 */
package com.amazon.diode.model;

/**
 * Constants used in various Event classes.
 */
public final class EventConstants {
    public static final String DELIMITER = ":";
    public static final String YES = "Y";
    public static final String NO = "N";
    public static final String NO_CAPTIVE_PORTAL_DETECTED = "X";
    public static final String CAPTIVE_PORTAL_NEEDS_AUTHENTICATION = "N";
    public static final String CAPTIVE_PORTAL_FAILED = "F";
    public static final String CAPTIVE_PORTAL_AUTHENTICATED = "A";
    public static final String DISCONNECTED = "D";

    /**
     * Integer division drops the leftover milliseconds, so 12345 ms gives "12".
     */
    public static String getTimeStamp() {
        return Long.toString(System.currentTimeMillis() / 1000);
    }
}
