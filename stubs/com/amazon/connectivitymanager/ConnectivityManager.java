package com.amazon.connectivitymanager;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the client of the device's remote-control service. The run sets what the service
 * knows: whether it is reachable ({@link #serviceConnected}) and the remotes paired with the
 * device and currently connected ({@link #pairedDevices}, {@link #connectedDevices}); by default
 * the service is reachable and no remote is paired.
 */
public class ConnectivityManager {

    /**
     * Whether the remote-control service is reachable; told to each new client's callback.
     */
    public static volatile boolean serviceConnected = true;

    /**
     * Remotes paired with the device (connected or not).
     */
    public static final List<RemoteDevice> pairedDevices = new CopyOnWriteArrayList<>();

    /**
     * Remotes currently connected to the device.
     */
    public static final List<RemoteDevice> connectedDevices = new CopyOnWriteArrayList<>();

    /**
     * Connects to the service; the callback is told the outcome before this returns.
     *
     * @param context the caller's context.
     * @param callback told whether the service is connected.
     */
    public ConnectivityManager(Context context, RemoteServiceStatusCallback callback) {
        callback.onRemoteServiceConnected(serviceConnected);
    }

    /**
     * @param type the link type wanted (see {@link RemoteDevice#getType()}); 0 = any.
     * @param filter unused.
     * @return the connected remotes of that type; never null.
     */
    public List<RemoteDevice> getConnectedDeviceList(int type, Object filter) {
        return ofType(connectedDevices, type);
    }

    /**
     * @param type the link type wanted (see {@link RemoteDevice#getType()}); 0 = any.
     * @param filter unused.
     * @return the paired remotes of that type; never null.
     */
    public List<RemoteDevice> getPairedDeviceList(int type, Object filter) {
        return ofType(pairedDevices, type);
    }

    private static List<RemoteDevice> ofType(List<RemoteDevice> devices, int type) {
        final List<RemoteDevice> result = new ArrayList<>();
        for (RemoteDevice device : devices) {
            if (type == 0 || device.getType() == type) {
                result.add(device);
            }
        }
        return result;
    }
}
