/*
 * Tests of how the app reacts to changes outside it: Bluetooth going off and on, location
 * providers going off and on, and the activity being closed. Bluetooth changes set the adapter
 * state and send the state broadcast together, and location changes switch the GPS and network
 * providers together. After each change, run(0) lets the app's receivers act before anything is
 * checked.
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
import android.content.Intent;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SystemChangesTest extends AppTestBase {

    private void bluetoothState(int state) {
        // The adapter's state and the broadcast must agree, because the app may check either one.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        run(0);
    }

    private void locationOn(boolean on) {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        run(0);
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndOnAgainRestartsTheScan() {
        sensorOn(MAC_1, "A1");
        startApp();
        click(R.id.button_startScanning);
        run(600);
        bluetoothState(BluetoothAdapter.STATE_OFF);
        // When Bluetooth turns off, the app asks the user to turn it on again.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        bluetoothState(BluetoothAdapter.STATE_ON);
        runUntil("sensor found after Bluetooth came back", 5000, () -> device(MAC_1) != null);
    }

    @Test
    public void locationOffShowsTheGpsDialogAndOnAgainRestartsTheScan() {
        sensorOn(MAC_1, "A1");
        startApp();
        click(R.id.button_startScanning);
        run(600);
        locationOn(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog is cancelled first, and then restoring location must restart the scan without
        // a tap.
        dialog.cancel();
        locationOn(true);
        runUntil("sensor found after location came back", 5000, () -> device(MAC_1) != null);
        row(R.id.recyclerView_scanning, 0).findViewById(R.id.button_connect).performClick();
        run(600);
        // After the connect tap, no scan callback may remain registered, so the scan restarted
        // after the location change is stopped too.
        assertTrue("no scan left running", shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void closingUnregistersReceiversDisconnectsAndStopsScanning() {
        sensorOn(MAC_1, "A1");
        startApp();
        scanAndConnect(MAC_1, "Left");
        run(600);
        // pause, stop and destroy in order. The 1500 ms afterwards let the disconnect finish
        // before the checks.
        controller.pause().stop().destroy();
        run(1500);
        assertFalse(device(MAC_1).connected);
        assertNull(activity.mScanSubscription);
        assertFalse(activity.scanningInProgress);
        // Every receiver the app registered must be gone after destroy.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
