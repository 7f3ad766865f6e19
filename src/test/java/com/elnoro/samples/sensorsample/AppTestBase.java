/*
 * Shared fixture for the app's Robolectric tests. Before each test the phone is set up with
 * Bluetooth on and permissions granted, and the activity's static scan client is cleared. A test
 * then switches sensors on, calls startApp to build MainActivity, and drives the screens through
 * click, text, shown and row. run and runUntil move Robolectric's main looper forward in 10 ms
 * steps with a real 10 ms sleep before each step, so the library's worker thread and the looper's
 * scheduled work keep roughly in step. scanAndConnect and connectAndFinish chain these helpers
 * into the usual path from scanning to streaming, and they read the activity field that startApp
 * must set first.
 */
package com.elnoro.samples.sensorsample;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnoro.samples.sensorsample.stubs.AppStart;
import com.elnoro.samples.sensorsample.stubs.SensorStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The phone as a person sets it up (Bluetooth on, permissions granted), the app, and helpers that
 * let Robolectric's clock and the library's worker thread run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String MAC_1 = "00:11:22:33:44:01";
    static final String MAC_2 = "00:11:22:33:44:02";

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUpPhone() {
        AppStart.setUpPhone();
        // A new process: the scan client is static in the activity.
        ReflectionHelpers.setStaticField(MainActivity.class, "mBleClient", null);
    }

    MainActivity startApp() {
        // setup() takes the activity through create, start and resume and makes it visible, so
        // findViewById and isShown work on the real layout.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    static SensorStandIn sensorOn(String mac, String serial) {
        SensorStandIn sensor = new SensorStandIn(mac, serial);
        sensor.switchOn();
        return sensor;
    }

    /**
     * Lets ms of Robolectric's clock pass at about the pace of real time, which the background
     * threads and the activity's logging time (System.currentTimeMillis) run on.
     */
    static void run(long ms) {
        // The clock moves in whole 10 ms steps, rounding up. For example, ms = 25 takes steps at t
        // = 0, 10 and 20, so 30 ms pass. run(0) takes no step and only runs what is already due.
        for (long t = 0; t < ms; t += 10) {
            sleep();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // A last sleep and idle let replies that the worker thread posted during the final step
        // run before the caller checks anything.
        sleep();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void runUntil(String what, long maxMs, BooleanSupplier condition) {
        // The condition is checked before every 10 ms step, and the loop fails once t passes
        // maxMs. With maxMs = 5000 that allows 501 steps, about 5.01 s of clock, before the
        // AssertionError.
        for (long t = 0; !condition.getAsBoolean(); t += 10) {
            if (t > maxMs) {
                throw new AssertionError("not within " + maxMs + " ms: " + what);
            }
            run(10);
        }
    }

    private static void sleep() {
        try {
            // The real sleep gives background threads time to act. Without it, the looper's clock
            // could run far ahead of work that has not been done yet.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Work that the click handler posted to the main looper runs before the test reads the UI.
        run(0);
    }

    boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The row of the given adapter position in a list. */
    View row(int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // Robolectric does not lay the RecyclerView out here, so it is measured and laid out at a
        // fixed 1080x1920. Without this there are no view holders. A position whose row falls
        // outside that area still gives null, and .itemView then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Scans and connects each sensor through its row's button and the rename dialog. */
    void scanAndConnect(String... macsAndNames) {
        click(R.id.button_startScanning);
        // The arguments come in pairs: a MAC at an even index and its name right after it. An odd
        // count throws when i + 1 is read.
        for (int i = 0; i < macsAndNames.length; i += 2) {
            String mac = macsAndNames[i];
            runUntil("listed " + mac, 5000, () -> device(mac) != null);
            // The adapter position is taken to be the device's index in mScanResArrayList.
            row(R.id.recyclerView_scanning, activity.mScanResArrayList.indexOf(device(mac)))
                    .findViewById(R.id.button_connect).performClick();
            // The connect button opens the rename dialog, so the latest dialog is that one.
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.editText_rename)).setText(macsAndNames[i + 1]);
            dialog.findViewById(R.id.button_rename).performClick();
            // This expects the device to stay listed. If the app removes it, device(mac) is null
            // and the lambda throws.
            runUntil("connected " + mac, 5000, () -> device(mac).connected);
        }
    }

    /** Connects the sensors and opens the logging screen, where they stream. */
    void connectAndFinish(String... macsAndNames) {
        scanAndConnect(macsAndNames);
        click(R.id.button_finishConnecting);
        // mLogResArrayList is filled by the finish button. The wait ends when each entry has an
        // imuModel, which these tests take as the sign that its data has started to arrive.
        for (MyScanResult device : activity.mLogResArrayList) {
            runUntil("streaming " + device.macAddress, 5000, () -> device.imuModel != null);
        }
    }

    MyScanResult device(String mac) {
        // This is a linear search that returns the first entry with that MAC, or null when the
        // sensor is not listed.
        for (MyScanResult device : activity.mScanResArrayList) {
            if (device.macAddress.equals(mac)) {
                return device;
            }
        }
        return null;
    }
}
