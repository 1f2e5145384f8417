package com.amazon.connectivitymanager;

/**
 * Stand-in for the remote-control service's description of one paired remote: an immutable value
 * a run builds and puts into {@link ConnectivityManager#pairedDevices} /
 * {@link ConnectivityManager#connectedDevices}.
 */
public class RemoteDevice {
    private final String name;
    private final String dsn;
    private final int type;
    private final boolean voiceEnabled;
    private final boolean updatable;
    private final int connectionState;
    private final int batteryLevel;
    private final boolean headphoneSupported;
    private final boolean headphoneConnected;
    private final int classifiedBatteryLevel;

    /**
     * @param name the remote's name.
     * @param dsn the remote's serial number.
     * @param type the link type: 1 Bluetooth, 2 Wi-Fi, 3 network, 4 Bluetooth LE.
     * @param voiceEnabled whether the remote has a voice button.
     * @param updatable whether a software update is available for the remote.
     * @param connectionState 2 when connected.
     * @param batteryLevel the battery level.
     * @param headphoneSupported whether headphones can be plugged into the remote.
     * @param headphoneConnected whether headphones are plugged in.
     * @param classifiedBatteryLevel the battery level class, 0 = low.
     */
    public RemoteDevice(String name, String dsn, int type, boolean voiceEnabled, boolean updatable,
                        int connectionState, int batteryLevel, boolean headphoneSupported,
                        boolean headphoneConnected, int classifiedBatteryLevel) {
        this.name = name;
        this.dsn = dsn;
        this.type = type;
        this.voiceEnabled = voiceEnabled;
        this.updatable = updatable;
        this.connectionState = connectionState;
        this.batteryLevel = batteryLevel;
        this.headphoneSupported = headphoneSupported;
        this.headphoneConnected = headphoneConnected;
        this.classifiedBatteryLevel = classifiedBatteryLevel;
    }

    public String getName() {
        return name;
    }

    public String getDSN() {
        return dsn;
    }

    public int getType() {
        return type;
    }

    public boolean isVoiceEnabled() {
        return voiceEnabled;
    }

    public boolean isUpdatable() {
        return updatable;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public boolean isHeadphoneSupported() {
        return headphoneSupported;
    }

    public boolean isHeadphoneConnected() {
        return headphoneConnected;
    }

    public int getClassifiedBatteryLevel() {
        return classifiedBatteryLevel;
    }
}
