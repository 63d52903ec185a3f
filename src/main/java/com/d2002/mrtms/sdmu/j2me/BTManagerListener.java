package com.d2002.mrtms.sdmu.j2me;

import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Implemented by the application; BTManager and ServiceSearchManager report through it from
 * their own threads.
 */
public interface BTManagerListener {

    void onDebug(String msg);

    void onInitializationCompleted(boolean isBTReady);

    /**
     * records holds the ServiceRecord of each Serial Port service found.
     */
    void onScanCompleted(Vector records);

    void onScanError(String msg);

    void onDeviceDiscovered(RemoteDevice device);

    void onServiceDiscovered(ServiceRecord record);

    void onConnectionChange(boolean connected);

    void onMessageReceived(String msg);

    void onConnectionLost(Exception e);
}
