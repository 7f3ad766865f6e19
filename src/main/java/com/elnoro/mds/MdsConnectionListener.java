package com.elnoro.mds;

/**
 * Told, on the main thread, how a connection made with Mds.connect() goes.
 */
public interface MdsConnectionListener {

    /** The Bluetooth link to the sensor is up. */
    void onConnect(String macAddress);

    /** The sensor has answered with its serial and takes subscriptions. */
    void onConnectionComplete(String macAddress, String serial);

    /** The connection could not be made. */
    void onError(MdsException error);

    /** The link went down, asked for or not. */
    void onDisconnect(String macAddress);
}
