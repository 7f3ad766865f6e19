/*
 * setUpPhone is the same setup that AppTestBase runs before each test. print walks the decor view
 * depth first, skips hidden subtrees, and prints only text views that have text.
 */
package com.elnoro.samples.sensorsample.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnoro.samples.sensorsample.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * THE START, the host's part: Robolectric plays the phone. It turns Bluetooth on (location is on),
 * grants the app's permissions as a person would, switches two sensor stand-ins on, opens
 * MainActivity and prints the visible texts of its first screen. The README's start command
 * runs it; the test suite does not.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Bluetooth on and the app's permissions granted, as a person sets up the phone. */
    public static void setUpPhone() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void start() {
        setUpPhone();
        new SensorStandIn("00:11:22:33:44:01", "2024100101").switchOn();
        new SensorStandIn("00:11:22:33:44:02", "2024100102").switchOn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("---- " + activity.getTitle() + ": the first screen ----");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
