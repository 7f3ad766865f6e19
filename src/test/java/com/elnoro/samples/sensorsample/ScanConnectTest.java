package com.elnoro.samples.sensorsample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ScanConnectTest extends AppTestBase {

    @Test
    public void scanListsEachSensorOnce() {
        sensorOn(MAC_1, "A1");
        sensorOn(MAC_2, "B2");
        startApp();
        click(R.id.button_startScanning);
        runUntil("both sensors listed", 5000, () -> activity.mScanResArrayList.size() == 2);
        run(2000);
        assertEquals(2, activity.mScanResArrayList.size());
        assertTrue(shown(R.id.scanningUI));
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
        ((EditText) dialog.findViewById(R.id.editText_rename)).setText("Left wrist");
        dialog.findViewById(R.id.button_rename).performClick();
        run(0);
        assertFalse(dialog.isShowing());
        row = row(R.id.recyclerView_scanning, 0);
        assertTrue(row.findViewById(R.id.progressBar_recycler).isShown());
        runUntil("connected", 5000, () -> device(MAC_1).connected);
        row = row(R.id.recyclerView_scanning, 0);
        assertEquals("Left wrist", ((TextView) row.findViewById(R.id.textView_name)).getText().toString());
        assertEquals("A1", ((TextView) row.findViewById(R.id.textView_serial)).getText().toString());
        assertTrue(row.findViewById(R.id.textView_status).isShown());
    }
}
