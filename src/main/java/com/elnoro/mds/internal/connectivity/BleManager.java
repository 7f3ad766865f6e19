/*
 * Process-wide singleton owning one WorkQueue shared by all connections, so GATT operations of
 * every sensor run one at a time. It also maps each MAC address to its current BleConnection. Mds
 * calls attach, connect and disconnect. BleConnection queues operations through add and
 * unregisters itself through remove.
 */
package com.elnoro.mds.internal.connectivity;

import android.content.Context;

import com.elnoro.mds.MdsConnectionListener;
import com.elnoro.mds.internal.workqueue.QueueOperation;
import com.elnoro.mds.internal.workqueue.WorkQueue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the library's sensor connections, by MAC address, and the queue that runs their
 * Bluetooth operations.
 */
public enum BleManager {
    INSTANCE;

    /**
     * When true, a link that drops without being asked to is connected again by the library.
     */
    public boolean isReconnectToLastConnectedDeviceEnable = true;

    private final Map<String, BleConnection> connections = new ConcurrentHashMap<>();
    private WorkQueue queue;
    private Context context;

    /**
     * Binds the manager to the application. A new application (a new process) starts with no
     * connections and a new queue.
     */
    public synchronized void attach(Context applicationContext) {
        // This is an identity check: the same application context resets nothing.
        if (applicationContext == context) {
            return;
        }
        if (queue != null) {
            queue.stop();
        }
        // The map is emptied without closing its connections.
        connections.clear();
        queue = new WorkQueue("mds-work-queue");
        context = applicationContext;
    }

    public void connect(Context context, String macAddress, MdsConnectionListener listener) {
        BleConnection connection = new BleConnection(context, macAddress, listener);
        // The new connection is put first and the old one closed after. The old close() removes
        // only the pair (mac, itself), which no longer matches, so the new entry stays.
        BleConnection old = connections.put(macAddress, connection);
        if (old != null) {
            old.close();
        }
        connection.start();
    }

    public void disconnect(String macAddress) {
        BleConnection connection = connections.get(macAddress);
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * The connection whose sensor has completed connecting with this serial, or null.
     */
    public BleConnection findBySerial(String serial) {
        // A linear scan. Connections whose serial is still null never match, and serial itself
        // must not be null.
        for (BleConnection connection : connections.values()) {
            if (serial.equals(connection.getSerial())) {
                return connection;
            }
        }
        return null;
    }

    /**
     * Synchronized with attach, so an operation never goes to a queue that is being replaced.
     */
    synchronized void add(QueueOperation<?> operation) {
        queue.add(operation);
    }

    void remove(BleConnection connection) {
        connections.remove(connection.macAddress, connection);
    }
}
