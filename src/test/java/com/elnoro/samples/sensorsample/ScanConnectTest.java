/*
 * Tests of the scanning screen and of connecting through the rename dialog. They check which
 * advertisements get listed and that none is listed twice, that the scan pauses while the dialog
 * is open and resumes when it is cancelled, that a stale row is ignored after the list refreshes,
 * that a sensor which never answers is removed with a toast, and what a row shows before and after
 * connecting.
 */
package com.elnoro.samples.sensorsample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.elnoro.samples.sensorsample.stubs.SensorStandIn;

public class ScanConnectTest extends AppTestBase {

    @Test
    public void scanListsEachSensorOnceAndNoOtherDevice() {
        sensorOn(MAC_1, "A1");
        sensorOn(MAC_2, "B2");
        sensorOn("00:11:22:33:44:03", "C3");
        // After construction the third device's name is replaced, and advertise reads the name
        // each time. So it advertises as "Headset", and the app must leave it out.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:03")).setName("Headset");
        startApp();
        click(R.id.button_startScanning);
        assertTrue(shown(R.id.scanningUI));
        assertFalse(shown(R.id.startScanUI));
        runUntil("both sensors listed", 5000, () -> activity.mScanResArrayList.size() == 2);
        // Two more seconds mean about eight more advertisements per sensor, at one every 250 ms,
        // so the count of 2 shows that repeats are not listed twice.
        run(2000);
        assertEquals(2, activity.mScanResArrayList.size());
        View row = row(R.id.recyclerView_scanning, activity.mScanResArrayList.indexOf(device(MAC_2)));
        assertEquals("B2", ((TextView) row.findViewById(R.id.textView_name)).getText().toString());
        // Before connecting, the name column shows the serial and the serial column shows "Not
        // connected".
        assertEquals("Not connected", ((TextView) row.findViewById(R.id.textView_serial)).getText().toString());
        assertTrue(row.findViewById(R.id.button_connect).isShown());
    }

    @Test
    public void cancellingTheRenameDialogResumesScanning() {
        sensorOn(MAC_1, "A1");
        startApp();
        click(R.id.button_startScanning);
        runUntil("sensor listed", 5000, () -> activity.mScanResArrayList.size() == 1);
        row(R.id.recyclerView_scanning, 0).findViewById(R.id.button_connect).performClick();
        run(600);
        // While the dialog is open the scan is stopped.
        assertFalse(activity.scanningInProgress);
        ShadowDialog.getLatestDialog().cancel();
        run(600);
        assertTrue(activity.scanningInProgress);
        assertFalse(device(MAC_1).connectionInProgress);
    }

    @Test
    public void connectTappedAsANewSensorIsListedWaitsForTheRefreshedList() {
        sensorOn(MAC_1, "A1");
        startApp();
        click(R.id.button_startScanning);
        runUntil("sensor listed", 5000, () -> activity.mScanResArrayList.size() == 1);
        View button = row(R.id.recyclerView_scanning, 0).findViewById(R.id.button_connect);
        sensorOn(MAC_2, "B2");
        // Tasks run one at a time with no real sleep. The loop stops as soon as the list holds two
        // entries, and the button held from before the refresh is still the old view.
        while (activity.mScanResArrayList.size() < 2) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        button.performClick();
        // A tap on the stale row's button opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // The row is fetched again after the refresh, and its button opens the dialog for A1.
        row(R.id.recyclerView_scanning, 0).findViewById(R.id.button_connect).performClick();
        assertEquals("Sensor ID: A1", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView_rename_sensorSerial)).getText().toString());
    }

    @Test
    public void aSensorThatDropsWhileConnectingIsRemovedWithAToast() {
        SensorStandIn sensor = sensorOn(MAC_1, "A1");
        // A silent sensor accepts the link but ignores every request, so the connection cannot
        // finish.
        sensor.goSilent();
        startApp();
        click(R.id.button_startScanning);
        runUntil("sensor listed", 5000, () -> activity.mScanResArrayList.size() == 1);
        row(R.id.recyclerView_scanning, 0).findViewById(R.id.button_connect).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_rename).performClick();
        runUntil("removed", 5000, () -> activity.mScanResArrayList.isEmpty());
        assertEquals("Sensor disconnected: " + MAC_1, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectNamesTheSensorAndShowsItConnected() {
        sensorOn(MAC_1, "A1");
        startApp();
        click(R.id.button_startScanning);
        runUntil("sensor listed", 5000, () -> activity.mScanResArrayList.size() == 1);
        View row = row(R.id.recyclerView_scanning, 0);
        row.findViewById(R.id.button_connect).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Sensor ID: A1", ((TextView) dialog.findViewById(R.id.textView_rename_sensorSerial)).getText().toString());
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The name field gets focus when the dialog opens, and the soft keyboard is shown with it.
        assertTrue("the focused name field shows the keyboard", shadowOf(keyboard).isSoftInputVisible());
        ((EditText) dialog.findViewById(R.id.editText_rename)).setText("Left wrist");
        dialog.findViewById(R.id.button_rename).performClick();
        run(0);
        assertFalse(dialog.isShowing());
        row = row(R.id.recyclerView_scanning, 0);
        // The row shows a progress bar while the connection is being made.
        assertTrue(row.findViewById(R.id.progressBar_recycler).isShown());
        runUntil("connected", 5000, () -> device(MAC_1).connected);
        row = row(R.id.recyclerView_scanning, 0);
        assertEquals("Left wrist", ((TextView) row.findViewById(R.id.textView_name)).getText().toString());
        // Once connected, the name column shows the chosen name and the serial column shows the
        // sensor's serial.
        assertEquals("A1", ((TextView) row.findViewById(R.id.textView_serial)).getText().toString());
        assertTrue(row.findViewById(R.id.textView_status).isShown());
    }
}
