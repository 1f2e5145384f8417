package com.amazon.diode.utils;

public final class WifiUtils {
    public static final int MIN_FREQ_MHZ = 2412;
    public static final int MAX_FREQ_MHZ = 5825;

    /** @return the WiFi Band (channel) for a given WiFi frequency, else -1 if frequency is invalid */
    public static int convertFreqToChannel(final int freq) {
        // Example: 2437 MHz gives (2437 - 2412) / 5 + 1 = 6, and 5180 MHz gives 36. Channel 14
        // (2484 MHz) is off the 5 MHz spacing.
        if ((freq >= MIN_FREQ_MHZ) && (freq <= 2484)) {
            return freq == 2484 ? 14 : (freq - MIN_FREQ_MHZ) / 5 + 1;
        }

        if ((freq >= 5170) && (freq <= MAX_FREQ_MHZ)) {
            return (freq - 5170) / 5 + 34;
        }

        return -1;
    }
}
