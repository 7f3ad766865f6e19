package com.elnoro.samples.sensorsample;

import com.elnoro.mds.MdsSubscription;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanResult;

/**
 * One discovered sensor, identified by its MAC address, together with its connection and
 * subscription state.
 */
class MyScanResult {

    public ImuModel imuModel;

    public String macAddress;
    public String name;
    public int rssi;
    public String serial;

    public boolean connectionInProgress = false;
    public boolean subscribed;
    public MdsSubscription subscription;
    public boolean connected;


    public int watchDogCounter = 0;
    /**
     * Sensor timestamp of this sensor's last logged packet, or 0 before the first one.
     */
    public long prevUpdateTimestamp = 0;
    /**
     * Read by RecyclerAdapterPacketStats to compute the share of expected packets received.
     */
    public int receivedPackets = 0;


    public MyScanResult(ScanResult scanResult) {
        this.macAddress = scanResult.getBleDevice().getMacAddress();
        this.rssi = scanResult.getRssi();
        // The "Elnoro " prefix is stripped from the BLE name, e.g. "Elnoro ABC" gives "ABC".
        this.serial = scanResult.getBleDevice().getName().replace("Elnoro ", "");
        this.subscribed = false;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void markSubscribed() {
        subscribed = true;
    }

    public void markUnsubscribed() {
        subscribed = false;
        name = null;
    }

    // Equal to another scan result or a BLE device with the same MAC address
    @Override
    public boolean equals(Object o) {
        if (o instanceof MyScanResult) {
            // Only the MAC address is compared; rssi, name and the state flags are ignored.
            return ((MyScanResult) o).macAddress.equals(macAddress);
        }

        if (o instanceof RxBleDevice) {
            return ((RxBleDevice) o).getMacAddress().equals(macAddress);
        }

        return false;
    }

}
