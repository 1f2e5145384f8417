package com.amazon.connectivitymanager;

/**
 * Stand-in for the remote-control service client's connection callback: told whether the client
 * got connected to the device's remote-control service.
 */
public interface RemoteServiceStatusCallback {
    /**
     * @param connected true when the remote-control service is connected.
     */
    void onRemoteServiceConnected(boolean connected);
}
