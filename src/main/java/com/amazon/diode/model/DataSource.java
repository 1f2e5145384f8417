package com.amazon.diode.model;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;

/**
 * This class defines the possible Analyzer data sources.
 *
 * - DEVICE             for on-device sensors. Default Type
 *
 * - SMART_HOME         for anonymous smart home data.
 *
 * - PHOTON             for anonymous photon data.
 *
 * - TEST               for internal use only.
 */
public enum DataSource {
    /**
     * Unrecognised source names read as DEVICE when Jackson's unknown-enum defaulting is enabled.
     */
    @JsonEnumDefaultValue
    DEVICE,
    SMART_HOME,
    PHOTON,
    TEST
}
