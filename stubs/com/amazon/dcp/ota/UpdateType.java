package com.amazon.dcp.ota;

/**
 * Stand-in for the OTA service's kind of update.
 */
public enum UpdateType {
    /** An application update. */
    App,
    /** An operating-system update. */
    OS
}
