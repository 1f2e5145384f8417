/*
 * Holds the string names of network inferences and the keys for the values that go with them, all
 * as static String fields with no behaviour. INFERENCES collects the inference names into one
 * read-only collection. Value keys such as signal levels, throughput, history, latency and packet
 * counts are left out of it. Several constants hold strings that differ from their field names, so
 * any code that compares raw strings must use the values below, not the names.
 */
package com.amazon.diode.inferences;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * The possible network inferences that Diode supports.
 */
public final class NetworkInferences {
    public static final String AMAZON_REACHABILITY_INTERMITTENT = "AMAZON_REACHABILITY_INTERMITTENT";
    public static final String AMAZON_SERVER_REACHABLE = "AMAZON_SERVER_REACHABLE";

    /**
     * The value is mixed case, "Bars_INT", unlike the upper-case field name, and string
     * comparisons are case-sensitive.
     */
    public static final String BARS_INT = "Bars_INT";

    public static final String CHANNEL_ELEVEN_RECOMMENDED = "CHANNEL_ELEVEN_RECOMMENDED";
    /**
     * The value is "CHANNEL_NUMBER", which is longer than the field name, and it is not listed in
     * INFERENCES.
     */
    public static final String CHANNEL_NUM = "CHANNEL_NUMBER";
    public static final String CHANNEL_ONE_RECOMMENDED = "CHANNEL_ONE_RECOMMENDED";
    public static final String CHANNEL_SIX_RECOMMENDED = "CHANNEL_SIX_RECOMMENDED";
    public static final String CONSISTENT_CONNECTIVITY = "CONSISTENT_CONNECTIVITY";
    public static final String CONNECTIVITY_EVENTS = "CONNECTIVITY_EVENTS";
    public static final String CAPTIVE_PORTAL_DETECTED = "CAPTIVE_PORTAL_DETECTED";
    public static final String CONNECTION_STATUS_STATS = "CONNECTION_STATUS_STATS";
    public static final String CONNECTION_STATUS_STATS_UNKNOWN = "CONNECTION_STATUS_STATS_UNKNOWN";
    public static final String DEVICE_RESTART_RECOMMENDED = "DEVICE_RESTART_RECOMMENDED";

    /**
     * The string is plain "SSID". This key and the three HISTORY keys below are not listed in
     * INFERENCES.
     */
    public static final String HASHED_SSID_KEY = "SSID";
    public static final String HISTORY_KEY = "HISTORY";
    public static final String HISTORY_START_TIME_KEY = "START_TIME";
    public static final String HISTORY_END_TIME_KEY = "END_TIME";

    public static final String INTERNET_REACHABLE = "INTERNET_REACHABLE";
    public static final String INTERNET_NOT_REACHABLE = "INTERNET_NOT_REACHABLE";
    public static final String INTERNET_NOT_REACHABLE_WIFI_DISABLED = "INTERNET_NOT_REACHABLE_WIFI_DISABLED";
    /**
     * The value is "CAPTIVEPORTAL_ENABLED", not the field name, and that value is what INFERENCES
     * contains.
     */
    public static final String INTERNET_NOT_REACHABLE_CAPTIVE_PORTAL = "CAPTIVEPORTAL_ENABLED";
    public static final String INTERNET_NOT_REACHABLE_AP_NOT_CONNECTED = "INTERNET_NOT_REACHABLE_AP_NOT_CONNECTED";
    public static final String INTERNET_NOT_REACHABLE_AIRPLANE_MODE_SET = "INTERNET_NOT_REACHABLE_AIRPLANE_MODE_SET";
    public static final String INTERNET_STATE_UNKNOWN = "INTERNET_STATE_UNKNOWN";
    public static final String INTERMITTENT_CONNECTIVITY = "INTERMITTENT_CONNECTIVITY";

    public static final String NO_CAPTIVE_PORTAL_DETECTED = "NO_CAPTIVE_PORTAL_DETECTED";
    public static final String NO_CHANNEL_CHANGE_RECOMMENDED = "NO_CHANNEL_CHANGE_RECOMMENDED";
    public static final String NO_RECOMMENDATION = "NO_RECOMMENDATION";

    public static final String NOISE_INT = "NOISE_INT";
    public static final String PACKET_STATS = "PACKET_STATS";
    /**
     * These byte-count values carry no PACKET_STATS prefix: they are just "RX_BYTES" and
     * "TX_BYTES".
     */
    public static final String PACKET_STATS_RX_BYTES = "RX_BYTES";
    public static final String PACKET_STATS_TX_BYTES = "TX_BYTES";
    public static final String PACKET_STATS_UNKNOWN = "PACKET_STATS_UNKNOWN";

    public static final String WIFI_SIGNAL_STRENGTH_EXCELLENT = "WIFI_SIGNAL_STRENGTH_EXCELLENT";
    public static final String WIFI_SIGNAL_STRENGTH_GOOD = "WIFI_SIGNAL_STRENGTH_GOOD";
    public static final String WIFI_SIGNAL_STRENGTH_FAIR = "WIFI_SIGNAL_STRENGTH_FAIR";
    public static final String WIFI_SIGNAL_STRENGTH_POOR = "WIFI_SIGNAL_STRENGTH_POOR";
    public static final String WIFI_SIGNAL_STRENGTH_POOREST = "WIFI_SIGNAL_STRENGTH_POOREST";
    public static final String WIFI_SIGNAL_STRENGTH_UNKNOWN = "WIFI_SIGNAL_STRENGTH_UNKNOWN";
    public static final String WIFI_ROUTER_RESTART_RECOMMENDED = "WIFI_ROUTER_RESTART_RECOMMENDED";
    public static final String WIFI_LATENCY_STATS = "WIFI_LATENCY_STATS";
    public static final String WIFI_LATENCY_STATS_UNKNOWN = "WIFI_LATENCY_STATS_UNKNOWN";
    /**
     * The four latency keys are lower case ("last", "min", "max", "avg"), so lookups by them must
     * use exactly that case.
     */
    public static final String WIFI_LATENCY_LAST_KEY = "last";
    public static final String WIFI_LATENCY_MIN_KEY = "min";
    public static final String WIFI_LATENCY_MAX_KEY = "max";
    public static final String WIFI_LATENCY_AVG_KEY = "avg";
    public static final String WIFI_PACKET_LOSS_STATS = "WIFI_PACKET_LOSS_STATS";
    public static final String WIFI_PACKET_LOSS_STATS_UNKNOWN = "WIFI_PACKET_LOSS_STATS_UNKNOWN";
    public static final String WIFI_DHCP_FAILURE = "WIFI_DHCP_FAILURE";
    public static final String WIFI_PASSWORD_UPDATE_RECOMMENDED = "WIFI_PASSWORD_UPDATE_RECOMMENDED";

    /**
     * A read-only view over a fixed-size list: add or remove through it throws
     * UnsupportedOperationException, and iteration follows the order written here. It holds the
     * inference names plus the literal "ANALYSIS_ERROR", which has no constant of its own. Value
     * keys such as RSSI_INT, NOISE_INT, HISTORY_KEY and the latency keys are not in it, so a
     * contains test on them returns false.
     */
    public static final Collection<String> INFERENCES = Collections.unmodifiableCollection(Arrays.asList(
            INTERNET_NOT_REACHABLE_WIFI_DISABLED,
            INTERNET_REACHABLE,
            INTERNET_NOT_REACHABLE,
            INTERNET_NOT_REACHABLE_AP_NOT_CONNECTED,
            INTERNET_NOT_REACHABLE_AIRPLANE_MODE_SET,
            INTERNET_NOT_REACHABLE_CAPTIVE_PORTAL,
            //Signal strengths, best to worst
            WIFI_SIGNAL_STRENGTH_EXCELLENT,
            WIFI_SIGNAL_STRENGTH_GOOD,
            WIFI_SIGNAL_STRENGTH_FAIR,
            WIFI_SIGNAL_STRENGTH_POOR,
            WIFI_SIGNAL_STRENGTH_POOREST,
            WIFI_SIGNAL_STRENGTH_UNKNOWN,
            PACKET_STATS,
            PACKET_STATS_UNKNOWN,
            CONNECTION_STATUS_STATS,
            CONNECTION_STATUS_STATS_UNKNOWN,
            //Channel numbers
            CHANNEL_ONE_RECOMMENDED,
            CHANNEL_SIX_RECOMMENDED,
            CHANNEL_ELEVEN_RECOMMENDED,
            NO_CHANNEL_CHANGE_RECOMMENDED,
            //Connectivity events
            AMAZON_REACHABILITY_INTERMITTENT,
            AMAZON_SERVER_REACHABLE,
            CONSISTENT_CONNECTIVITY,
            INTERMITTENT_CONNECTIVITY,
            //Captive Portal
            CAPTIVE_PORTAL_DETECTED,
            NO_CAPTIVE_PORTAL_DETECTED,
            //Recommendations
            NO_RECOMMENDATION,
            DEVICE_RESTART_RECOMMENDED,
            WIFI_ROUTER_RESTART_RECOMMENDED,
            WIFI_PASSWORD_UPDATE_RECOMMENDED,
            INTERNET_STATE_UNKNOWN,
            WIFI_LATENCY_STATS,
            WIFI_LATENCY_STATS_UNKNOWN,
            WIFI_PACKET_LOSS_STATS,
            WIFI_PACKET_LOSS_STATS_UNKNOWN,
            WIFI_DHCP_FAILURE,
            "ANALYSIS_ERROR"
    ));

    /**
     * Not final, unlike SNR_INT beside it, so this is not a compile-time constant: readers get the
     * field's current value at run time rather than a copy inlined by the compiler.
     */
    public static String RSSI_INT = "RSSI_INT";
    public static final String SNR_INT = "SNR_INT";

    /**
     * The same holds for these five keys, which are also declared without final.
     */
    public static String AVERAGE_THROUGHPUT_KBPS_DOUBLE = "AVERAGE_THROUGHPUT_KBPS_DOUBLE";
    public static String THROUGHPUT_DEVIATION_KBPS_DOUBLE = "THROUGHPUT_DEVIATION_KBPS_DOUBLE";
    public static String OFFLINE_DURATION_SECONDS = "OFFLINE_DURATION_SECONDS";
    public static String LAST_EVENT_VALUE = "LAST_EVENT_VALUE";
    public static String STATE_CHANGE_COUNT = "STATE_CHANGE_COUNT";

    /**
     * The value "WIFI_HISTORY" differs from HISTORY_KEY's "HISTORY", so the two keys do not
     * collide.
     */
    public static final String SIGNAL_STRENGTH_HISTORY_KEY = "WIFI_HISTORY";

}
