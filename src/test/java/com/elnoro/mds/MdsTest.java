/*
 * Robolectric tests driving Mds through connect and subscribe. Every listener call is recorded as
 * a string in events, and the assertions check that list. runFor advances time, letting the
 * work-queue thread run while the main looper's clock moves, so timeouts and posted callbacks
 * fire.
 */
package com.elnoro.mds;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.elnoro.samples.sensorsample.stubs.SensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MdsTest {

    /**
     * Adds and reads may happen on different threads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private final MdsConnectionListener connectionListener = new MdsConnectionListener() {
        @Override
        public void onConnect(String macAddress) {
            events.add("connect");
        }

        @Override
        public void onConnectionComplete(String macAddress, String serial) {
            events.add("complete " + serial);
        }

        @Override
        public void onError(MdsException error) {
            events.add("error");
        }

        @Override
        public void onDisconnect(String macAddress) {
            events.add("disconnect");
        }
    };

    /**
     * Each step sleeps 5 ms of real time and advances the main looper by 50 ms. For example,
     * runFor(12000) takes 240 steps.
     */
    private void runFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private Mds mds() {
        // Enabled before build, since connecting asks the default adapter for the remote device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return Mds.builder().build(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aConnectThatIsNeverAnsweredEndsInOnError() throws Exception {
        // The sensor is never switched on, so Connect gets no callback. Its 10000 ms timeout ends
        // inside the 12000 ms, fail() posts onError, and onConnect never comes.
        SensorStandIn sensor = new SensorStandIn("00:11:22:33:44:09", "Z9");
        Mds mds = mds();
        mds.connect(sensor.macAddress, connectionListener);
        runFor(12000);
        assertTrue(events.toString(), events.contains("error") && !events.contains("connect"));
    }

    @Test
    public void aSubscribeToASerialThatIsNotConnectedOrAPathTheSensorLacksEndsInOnError() throws Exception {
        SensorStandIn sensor = new SensorStandIn("00:11:22:33:44:09", "Z9");
        sensor.switchOn();
        Mds mds = mds();
        mds.connect(sensor.macAddress, connectionListener);
        // 500 ms covers connect, discovery, MTU, notifications and /Info.
        runFor(500);
        assertTrue(events.toString(), events.contains("complete Z9"));
        MdsNotificationListener listener = new MdsNotificationListener() {
            @Override
            public void onNotification(String data) {
                events.add("data");
            }

            @Override
            public void onError(MdsException error) {
                events.add("subscription error");
            }
        };
        // Serial Y8 has no connection, so Mds itself posts the error.
        mds.subscribe("", "{\"Uri\": \"Y8/Meas/IMU9/52\"}", listener);
        runFor(500);
        assertTrue(events.toString(), events.contains("subscription error") && !events.contains("data"));
        // Cleared so the next assertion sees only the second subscription's events.
        events.clear();
        // Z9 is connected, but the path is expected to end in the subscription's onError with no
        // data.
        mds.subscribe("", "{\"Uri\": \"Z9/Meas/Nothing\"}", listener);
        runFor(500);
        assertTrue(events.toString(), events.contains("subscription error") && !events.contains("data"));
    }
}
