/*
 * Thin front over the shared BleManager. Each instance binds the manager to the application
 * context, then passes connect and disconnect on by MAC address. Subscribe parses the contract,
 * finds the connection by the sensor's serial and hands it the path. Any failure comes back later
 * through the listener instead of being thrown.
 */
package com.elnoro.mds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elnoro.mds.internal.connectivity.BleConnection;
import com.elnoro.mds.internal.connectivity.BleManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the sensor library: connects to sensors over Bluetooth LE and subscribes to
 * their resources. Connections are kept by BleManager.INSTANCE.
 */
public class Mds {

    private final Context context;

    private Mds(Context context) {
        // Only the application context is kept. Every Mds built in the process then hands attach
        // the same object, and the connections already held are left alone.
        this.context = context.getApplicationContext();
        BleManager.INSTANCE.attach(this.context);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Mds build(Context context) {
            return new Mds(context);
        }
    }

    public void connect(String macAddress, MdsConnectionListener listener) {
        BleManager.INSTANCE.connect(context, macAddress, listener);
    }

    public void disconnect(String macAddress) {
        BleManager.INSTANCE.disconnect(macAddress);
    }

    /**
     * Subscribes to the resource that the contract names, {"Uri": "<serial>/<path>"}, on the
     * connected sensor of that serial.
     * @param uri the listener's address on this side; notifications go to the given listener
     */
    public MdsSubscription subscribe(String uri, String contractJson, final MdsNotificationListener listener) {
        MdsException failure;
        try {
            // Example: "Z9/Meas/IMU9/52" gives serial "Z9" and path "/Meas/IMU9/52", which keeps
            // its leading slash. A target with no slash gives a serial but no path, so it fails
            // below.
            String target = new JSONObject(contractJson).getString("Uri");
            int slash = target.indexOf('/');
            String serial = slash < 0 ? target : target.substring(0, slash);
            // Returns null until that sensor's /Info request has been answered with status 200.
            BleConnection connection = BleManager.INSTANCE.findBySerial(serial);
            if (connection != null && slash >= 0) {
                return connection.subscribe(target.substring(slash), listener);
            }
            failure = new MdsException("No connected sensor for " + target);
        } catch (JSONException e) {
            failure = new MdsException("Bad contract: " + contractJson, e);
        }
        // The error is posted to the main thread, so the listener hears it only after subscribe
        // has returned.
        final MdsException error = failure;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
        // Returned for a failed subscribe; its unsubscribe has nothing to end.
        return new MdsSubscription() {
            @Override
            public void unsubscribe() {
            }
        };
    }
}
