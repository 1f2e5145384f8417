package com.amazon.dcp.ota;

/**
 * Stand-in for the OTA service client's "service not reachable" failure (unchecked).
 */
public class OTAUnavailableException extends RuntimeException {
    public OTAUnavailableException(String message) {
        super(message);
    }
}
