package com.amazon.dcp.ota;

/**
 * Stand-in for the OTA service's reason for an update check.
 */
public enum UpdateCheckReason {
    /** A check asked for outside the regular schedule. */
    Unscheduled
}
