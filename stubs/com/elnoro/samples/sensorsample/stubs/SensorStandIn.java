/*
 * The constructor registers a connection interceptor, and switchOn starts a loop on the main
 * looper that sends a scan result to every registered scan callback every 250 ms. A new GATT link
 * has its callback wrapped so that the sensor sees each event before the library does, and the
 * link is taken over on a later main-looper task only if the sensor is still on. Written requests
 * are parsed in onRequest. Each subscription puts a runnable in streams under its reference number
 * and reschedules it at absolute times from its own start, so the runnable stops once the map no
 * longer holds it. Timestamps count from construction. send splits each reply into frames of mtu -
 * 3 bytes, with a MORE flag on every frame except the last.
 */
package com.elnoro.samples.sensorsample.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.elnoro.mds.internal.connectivity.BleConnection;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for a Bluetooth LE motion sensor, a device these machines lack. It plays one sensor
 * through Robolectric's Bluetooth shadows: it advertises as "Elnoro <serial>" while on, accepts
 * GATT connections, answers the library's requests (/Info, and subscriptions to
 * /Meas/IMU9/<rate>) and streams packets of samples of a simple rotation at the asked rate on
 * Robolectric's clock. Everything runs on the main looper.
 */
public class SensorStandIn {

    private static final Pattern IMU9 = Pattern.compile("/Meas/IMU9/(\\d+)");
    private static final int SAMPLES_PER_PACKET = 4;
    private static final long ADVERTISING_INTERVAL_MS = 250;

    public final String macAddress;
    public final String serial;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final long poweredOnAt = SystemClock.uptimeMillis();
    private final Map<Integer, Runnable> streams = new HashMap<>();
    private boolean on;
    private boolean silent;
    private BluetoothGatt gatt;
    private BluetoothGattCallback library;
    private BluetoothGattCharacteristic data;
    private int mtu = 23;

    public SensorStandIn(String macAddress, String serial) {
        this.macAddress = macAddress;
        this.serial = serial;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
        shadowOf(device).setName("Elnoro " + serial);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public void switchOn() {
        if (!on) {
            on = true;
            main.post(advertise);
        }
    }

    /** Stops advertising and drops the link. */
    public void switchOff() {
        on = false;
        dropLink();
    }

    /** The link goes down, as when the sensor moves out of range; it goes on advertising. */
    public void dropLink() {
        BluetoothGatt link = gatt;
        if (link != null) {
            linkEnded();
            shadowOf(link).notifyDisconnection(macAddress);
        }
    }

    /** Stops answering and streaming while staying connected, until its link goes down. */
    public void goSilent() {
        silent = true;
        streams.clear();
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!on) {
                return;
            }
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (scanner != null) {
                byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
                byte[] advertisement = new byte[name.length + 5];
                advertisement[0] = 2;
                advertisement[1] = 0x01; // flags
                advertisement[2] = 0x06;
                advertisement[3] = (byte) (name.length + 1);
                advertisement[4] = 0x09; // complete local name
                System.arraycopy(name, 0, advertisement, 5, name.length);
                ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -60,
                        SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            main.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /** Called inside connectGatt(), on the caller's thread. */
    private void onNewGattConnection(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        final BluetoothGattCallback callback = shadow.getGattCallback();
        final BluetoothGattService service = new BluetoothGattService(BleConnection.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(BleConnection.COMMAND_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(BleConnection.DATA_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifying.addDescriptor(new BluetoothGattDescriptor(BleConnection.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(command);
        service.addCharacteristic(notifying);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifying);
        // The sensor's side of the link: it sees what the library's callback is told.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    main.post(() -> {
                        if (gatt == g) {
                            linkEnded();
                        }
                    });
                }
                callback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                callback.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
                mtu = newMtu;
                callback.onMtuChanged(g, newMtu, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                callback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                final byte[] request = characteristic.getValue().clone();
                callback.onCharacteristicWrite(g, characteristic, status);
                main.post(() -> onRequest(request));
            }
        });
        main.post(() -> {
            if (on && !shadow.isClosed()) {
                streams.clear();
                gatt = newGatt;
                library = callback;
                data = notifying;
                mtu = 23;
                shadow.notifyConnection(macAddress);
            }
        });
    }

    private void linkEnded() {
        gatt = null;
        silent = false;
        streams.clear();
    }

    private void onRequest(byte[] request) {
        if (gatt == null || silent || request.length < 2) {
            return;
        }
        final int ref = request[1] & 0xff;
        String path = new String(request, 2, request.length - 2, StandardCharsets.UTF_8);
        Matcher imu9 = IMU9.matcher(path);
        if (request[0] == BleConnection.GET && path.equals("/Info")) {
            send(BleConnection.RESPONSE, ref, "200 " + serial);
        } else if (request[0] == BleConnection.SUBSCRIBE && imu9.matches() && Integer.parseInt(imu9.group(1)) > 0) {
            send(BleConnection.RESPONSE, ref, "200 ");
            stream(ref, Integer.parseInt(imu9.group(1)));
        } else if (request[0] == BleConnection.UNSUBSCRIBE) {
            streams.remove(ref);
            send(BleConnection.RESPONSE, ref, "200 ");
        } else {
            send(BleConnection.RESPONSE, ref, "404 Not found: " + path);
        }
    }

    private void stream(final int ref, final int rate) {
        final long start = SystemClock.uptimeMillis();
        Runnable packet = new Runnable() {
            long sample = 0;

            @Override
            public void run() {
                if (streams.get(ref) != this) {
                    return;
                }
                send(BleConnection.NOTIFICATION, ref, packet(start - poweredOnAt, sample, rate));
                sample += SAMPLES_PER_PACKET;
                main.postAtTime(this, start + (sample + SAMPLES_PER_PACKET) * 1000 / rate);
            }
        };
        streams.put(ref, packet);
        main.postAtTime(packet, start + SAMPLES_PER_PACKET * 1000L / rate);
    }

    /** One packet from sample `first` on: the sensor turns about z once every two seconds. */
    private static String packet(long startMs, long first, int rate) {
        StringBuilder acc = new StringBuilder();
        StringBuilder gyro = new StringBuilder();
        StringBuilder magn = new StringBuilder();
        for (long n = first; n < first + SAMPLES_PER_PACKET; n++) {
            double angle = Math.PI * (startMs + n * 1000.0 / rate) / 1000.0;
            String comma = n == first ? "" : ",";
            acc.append(comma).append(xyz(2 * Math.sin(angle), 2 * Math.cos(angle), 9.81));
            gyro.append(comma).append(xyz(0, 0, 180));
            magn.append(comma).append(xyz(30 * Math.cos(angle), -30 * Math.sin(angle), -40));
        }
        return "{\"Body\": {\"Timestamp\": " + (startMs + first * 1000 / rate)
                + ", \"ArrayAcc\": [" + acc + "], \"ArrayGyro\": [" + gyro + "], \"ArrayMagnl\": [" + magn + "]}}";
    }

    private static String xyz(double x, double y, double z) {
        return String.format(Locale.US, "{\"x\": %.6f, \"y\": %.6f, \"z\": %.6f}", x, y, z);
    }

    /** Sends one message as notifications of at most mtu - 3 bytes. */
    private void send(byte kind, int ref, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int chunk = mtu - 6;
        for (int offset = 0; offset == 0 || offset < bytes.length; offset += chunk) {
            if (gatt == null) {
                return;
            }
            int length = Math.min(chunk, bytes.length - offset);
            byte[] frame = new byte[length + 3];
            frame[0] = kind;
            frame[1] = (byte) ref;
            frame[2] = offset + length < bytes.length ? BleConnection.MORE : 0;
            System.arraycopy(bytes, offset, frame, 3, length);
            data.setValue(frame);
            library.onCharacteristicChanged(gatt, data);
        }
    }
}
