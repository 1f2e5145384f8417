package com.amazon.minerva.client.api;

/**
 * Stand-in for the metrics client's device-wide fields that an event asks the client to fill in.
 */
public enum Predefined {
    BUILD_TYPE,
    COUNTRY_OF_RESIDENCE,
    DEVICE_LANGUAGE,
    HARDWARE,
    MARKETPLACE_ID,
    MODEL,
    OTA_GROUP_NAME,
    PLATFORM,
    TIME_ZONE,
    SOFTWARE_VERSION
}
