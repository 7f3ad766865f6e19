/*
 * Tests of the app's start screen, its first-run checks and its settings. With the phone fully set
 * up, nothing is asked. With a permission denied and Bluetooth and GPS off, the app requests the
 * permissions, asks to enable Bluetooth, and shows a GPS dialog. A sample rate chosen in settings
 * sets both the sensor's streaming rate and the expected-packet count.
 */
package com.elnoro.samples.sensorsample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestBase {

    @Test
    public void theStartScreenShowsWithNothingToAsk() {
        startApp();
        assertTrue(shown(R.id.startScanUI));
        assertFalse(shown(R.id.settingsUI) || shown(R.id.scanningUI) || shown(R.id.loggingUI));
        ShadowActivity shadow = shadowOf(activity);
        // setUpPhone granted every permission and turned Bluetooth on, so no permission request,
        // activity or dialog should appear.
        assertNull(shadow.getLastRequestedPermission());
        assertNull(shadow.getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void askedForPermissionsBluetoothAndGpsWhenMissing() {
        // Only fine location is denied, yet the request must contain all four permissions in this
        // order.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        startApp();
        ShadowActivity shadow = shadowOf(activity);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadow.getNextStartedActivity().getAction());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please enable GPS to use this app.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The dialog's positive button opens the location settings and closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadow.getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theChosenSampleRateIsSubscribedAndCounted() {
        sensorOn(MAC_1, "A1");
        startApp();
        click(R.id.button_openSettings);
        assertTrue(shown(R.id.settingsUI));
        Spinner rates = activity.findViewById(R.id.spinner_sampleRate);
        // 52 is the default. Index 3 is the fourth entry, which this test expects to be 104.
        assertEquals("52", rates.getSelectedItem());
        rates.setSelection(3);
        run(0);
        click(R.id.button_closeSettings);
        assertTrue(shown(R.id.startScanUI));
        connectAndFinish(MAC_1, "Left");
        long start = SystemClock.uptimeMillis();
        click(R.id.button_startLogging);
        run(2000);
        click(R.id.button_stopLogging);
        int received = device(MAC_1).receivedPackets;
        // Counts per second over the whole logging time. For example, 208 counts over 2.0 s gives
        // 104, and anything between 94 and 114 passes.
        double rate = received * 1000.0 / (SystemClock.uptimeMillis() - start);
        assertTrue("104 Hz: " + rate, rate > 94 && rate < 114);
        String expected = text(R.id.textView_expectedPackets);
        // The number must be a multiple of 104 that is at least 208, which is 2 s × 104.
        assertTrue(expected, expected.matches("Expected packets: \\d+") && Integer.parseInt(expected.substring(18)) % 104 == 0
                && Integer.parseInt(expected.substring(18)) >= 208);
    }
}
