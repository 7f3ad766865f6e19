/*
 * Tests of how the app handles a sensor that is lost or stops sending after it has connected. The
 * sensor's dropLink, switchOff and goSilent produce a dropped link that still advertises, a sensor
 * that is gone, and a link that stays up but goes quiet. The tests then check the red row colour,
 * the delay before a reconnect, and a fresh subscription.
 */
package com.elnoro.samples.sensorsample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import com.elnoro.mds.MdsSubscription;
import com.elnoro.samples.sensorsample.stubs.SensorStandIn;

import org.junit.Test;

public class ReconnectTest extends AppTestBase {

    @Test
    public void aSensorThatDropsWhileLoggingTurnsRedAndIsResubscribed() {
        SensorStandIn left = sensorOn(MAC_1, "A1");
        sensorOn(MAC_2, "B2");
        startApp();
        connectAndFinish(MAC_1, "Left", MAC_2, "Right");
        click(R.id.button_startLogging);
        MyScanResult device = device(MAC_1);
        // The link is closed from the sensor's side, but the sensor keeps advertising, so the app
        // can find it again.
        left.dropLink();
        run(100);
        assertFalse(device.connected);
        TextView name = row(R.id.recyclerView_logging, 0).findViewById(R.id.textView_logName);
        assertEquals(Color.parseColor("#cc3249"), name.getCurrentTextColor());
        run(400);
        // 500 ms after the drop there must be no connection and none in progress, so any retry
        // waits longer than that.
        assertFalse("no retry before a second", device.connected || device.connectionInProgress);
        runUntil("connected again", 3000, () -> device.connected);
        // The count is read after the reconnect, so a later rise proves the new subscription is
        // delivering data.
        int before = device.receivedPackets;
        runUntil("streaming again", 3000, () -> device.receivedPackets > before);
        assertTrue(device.isSubscribed());
    }

    @Test
    public void aSensorSwitchedOffWhileLoggingStaysRedAndDisconnected() {
        SensorStandIn left = sensorOn(MAC_1, "A1");
        startApp();
        connectAndFinish(MAC_1, "Left");
        // switchOff also stops advertising, so the sensor cannot come back within the 3 s.
        left.switchOff();
        run(3000);
        assertFalse(device(MAC_1).connected);
        TextView name = row(R.id.recyclerView_logging, 0).findViewById(R.id.textView_logName);
        assertEquals(Color.parseColor("#cc3249"), name.getCurrentTextColor());
    }

    @Test
    public void aSilentSensorIsResubscribedByTheWatchdog() {
        sensorOn(MAC_1, "A1");
        SensorStandIn right = sensorOn(MAC_2, "B2");
        startApp();
        connectAndFinish(MAC_1, "Left", MAC_2, "Right");
        MyScanResult device = device(MAC_2);
        // The subscription is compared by identity. Only a new object counts as a resubscription.
        MdsSubscription silenced = device.subscription;
        right.goSilent();
        runUntil("resubscribed", 5000, () -> device.subscription != null && device.subscription != silenced);
        assertNotSame(silenced, device.subscription);
    }
}
