package com.amazon.dcp.messaging;

/**
 * Stand-in for the device messaging client's per-message delivery options. The app passes none,
 * so the stand-in defines no option.
 */
public final class DeliveryOption {
    private DeliveryOption() {
    }
}
