/*
 * Holds the outcome of a Wi-Fi diagnostic pass: connection status, gateway ping packet loss, HTTP
 * latency, packet counters, signal readings, the current SSID and a timestamp. The no-argument
 * constructor fills pessimistic defaults, so a result that is never measured reads as unknown
 * status, full loss and maximal latency. getHashedString exposes the SSID in hashed form: it
 * strips non-alphanumerics, hashes with MD5 and keeps a short hex prefix. Unknown JSON properties
 * are ignored when the class is deserialized.
 */
package com.amazon.diode.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WifiDiagsResults {

    /**
     * Matches runs of characters outside letters and digits. Without the UNICODE_CHARACTER_CLASS
     * flag, \p{Alpha} covers only ASCII, so accented letters are removed too.
     */
    public static final Pattern NON_ALPHA_NUMERIC = Pattern.compile("[^\\p{Alpha}\\p{Digit}]+");

    /**
     * Stores statistics about the packets sent and received through the network.
     */
    public static class PacketStats {
        public long rx_bytes;
        public long tx_bytes;
        public long rx_packets;
        public long tx_packets;

        public long getrx_bytes() {
            return rx_bytes;
        }

        public void setrx_bytes(long rx_bytes) {
            this.rx_bytes = rx_bytes;
        }

        public long gettx_bytes() {
            return tx_bytes;
        }

        public void settx_bytes(long tx_bytes) {
            this.tx_bytes = tx_bytes;
        }

        public long getrx_packets() {
            return rx_packets;
        }

        public void setrx_packets(long rx_packets) {
            this.rx_packets = rx_packets;
        }

        public long gettx_packets() {
            return tx_packets;
        }

        public void settx_packets(long tx_packets) {
            this.tx_packets = tx_packets;
        }

        @Override
        public String toString() {
            return "PacketStats{"
                    + "rx_bytes=" + rx_bytes
                    + ", tx_bytes=" + tx_bytes
                    + ", rx_packets=" + rx_packets
                    + ", tx_packets=" + tx_packets
                    + '}';
        }
    }

    /**
     * Stores the relevant information about the signal strength
     */
    public static class SignalStrength {
        /**
         * Readings are kept as text; nothing here parses or range-checks them.
         */
        public String noise;
        public String rssi;

        public String getNoise() {
            return noise;
        }

        public void setNoise(String noise) {
            this.noise = noise;
        }

        public String getRssi() {
            return rssi;
        }

        public void setRssi(String rssi) {
            this.rssi = rssi;
        }
    }

    public enum ConnectionStatus {
        LOCAL_CONNECTION,
        GOOD_CONNECTION,
        BAD_CONNECTION,
        UNKNOWN
    }

    public ConnectionStatus connectionStatus;
    public float gatewayPingTestPacketLoss;
    public long httpLatency;
    public PacketStats packetStats;
    public SignalStrength signalStrength;
    public String currSsid;
    public long timestamp;

    /**
     * Sets status UNKNOWN, 100% packet loss, latency Long.MAX_VALUE and timestamp 0. It also
     * creates empty nested stats objects, so their getters return non-null until a setter replaces
     * them.
     */
    public WifiDiagsResults() {
        packetStats = new PacketStats();
        connectionStatus = ConnectionStatus.UNKNOWN;
        signalStrength = new SignalStrength();
        timestamp = 0;
        gatewayPingTestPacketLoss = 100.0f;
        httpLatency = Long.MAX_VALUE;
    }

    /**
     * Rejects null with IllegalArgumentException; an input that strips down to nothing is still
     * hashed.
     */
    public static String getHashedString(String inp) throws NoSuchAlgorithmException {
        if (inp == null) {
            throw new IllegalArgumentException("input is null");
        }

        // Removing punctuation and spaces first means, for example, that "My-Wifi 2" and "MyWifi2"
        // hash to the same value.
        inp = NON_ALPHA_NUMERIC.matcher(inp).replaceAll("");
        final String md5alias = "MD5";
        MessageDigest md = MessageDigest.getInstance(md5alias);
        byte[] digest = md.digest(inp.getBytes(Charset.forName("UTF-8")));
        StringBuilder hashedStr = new StringBuilder();
        for (byte temp: digest) {
            // Each digest byte becomes two lowercase hex digits, so the 16-byte MD5 digest gives
            // 32 characters.
            hashedStr.append(String.format("%02x", temp));
        }
        final int sub_len = 7;
        // With 32 characters the length test always passes, so only the first 7 hex digits are
        // returned.
        if (hashedStr.length() >= (sub_len + 1)) {
            hashedStr = new StringBuilder(hashedStr.substring(0, sub_len));
        }
        return hashedStr.toString();
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public String getCurrSsid() {
        return currSsid;
    }

    public float getGatewayPingTestPacketLoss() {
        return gatewayPingTestPacketLoss;
    }

    /**
     * Throws IllegalArgumentException if currSsid was never set, because the field starts null.
     */
    public String getHashedSSID() throws NoSuchAlgorithmException {
        return getHashedString(currSsid);
    }

    public long getHttpLatency() {
        return httpLatency;
    }

    public PacketStats getPacketStats() {
        return packetStats;
    }

    public SignalStrength getSignalStrength() {
        return signalStrength;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    /**
     * Null is refused here, but the field itself stays null until this setter is first called.
     */
    public void setCurrSsid(String ssid) {
        if (ssid == null) {
            throw new IllegalArgumentException("ssid is null");
        }
        this.currSsid = ssid;
    }

    public void setGatewayPingTestPacketLoss(float gatewayPingTestPacketLoss) {
        this.gatewayPingTestPacketLoss = gatewayPingTestPacketLoss;
    }

    public void setHttpLatency(long httpLatency) {
        this.httpLatency = httpLatency;
    }

    public void setPacketStats(PacketStats packetStats) {
        this.packetStats = packetStats;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
