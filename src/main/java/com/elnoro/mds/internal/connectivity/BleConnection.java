/*
 * Drives one sensor link as a chain of GattOperations on the shared BleManager queue. Each
 * operation starts one GATT call and stays in running until the matching callback calls finish(),
 * which frees the queue for the next operation. Requests are registered in requests under a
 * one-byte ref, and onCharacteristicChanged rebuilds data frames per ref and routes them to that
 * request. Failures end in fail(), link loss ends in linkDown(), and both end in close(). After
 * close(), every callback and queued operation is ignored or refused.
 */
package com.elnoro.mds.internal.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elnoro.mds.MdsConnectionListener;
import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsNotificationListener;
import com.elnoro.mds.MdsSubscription;
import com.elnoro.mds.internal.workqueue.QueueOperation;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One GATT connection to a sensor. Connecting runs connect, service discovery, MTU, enabling
 * notifications and asking the sensor's serial as queued operations.
 * <p>
 * Requests are written to the command characteristic as [op][ref][path in UTF-8]. The sensor
 * answers on the data characteristic in frames [kind][ref][flags][UTF-8 text]; the text of one
 * message may span several frames, all but the last flagged MORE. A response's text is
 * "&lt;status&gt; &lt;body&gt;"; a notification's text is the JSON of one packet.
 */
public class BleConnection extends BluetoothGattCallback {

    /**
     * Service discovery fails unless this service holds both the command and the data
     * characteristic.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("6b200001-ff4e-4979-8186-fb7ba486fcd7");
    public static final UUID COMMAND_UUID = UUID.fromString("6b200002-ff4e-4979-8186-fb7ba486fcd7");
    public static final UUID DATA_UUID = UUID.fromString("6b200003-ff4e-4979-8186-fb7ba486fcd7");
    /**
     * This descriptor of the data characteristic is written to switch notifications on.
     */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Requested after discovery. Only the status of onMtuChanged is checked, not the value
     * granted.
     */
    public static final int MTU = 247;

    /**
     * The first byte of a command write. RESPONSE and NOTIFICATION are the first byte of a data
     * frame.
     */
    public static final byte GET = 'G';
    public static final byte SUBSCRIBE = 'S';
    public static final byte UNSUBSCRIBE = 'U';
    public static final byte RESPONSE = 'R';
    public static final byte NOTIFICATION = 'N';
    /**
     * A bit in a frame's third byte. When set, more frames of the same ref follow.
     */
    public static final byte MORE = 1;

    static final int STATUS_OK = 200;
    /**
     * The longer connect timeout survives enqueue, which raises any timeout below
     * OPERATION_TIMEOUT_MS to that value.
     */
    private static final long CONNECT_TIMEOUT_MS = 10000;
    private static final long OPERATION_TIMEOUT_MS = 5000;

    final String macAddress;
    private final Context context;
    private final MdsConnectionListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by ref, 1 to 255. A request stays here until it is answered, unsubscribed or failed,
     * or until close() clears it. Concurrent because the GATT callback thread, the main thread and
     * callers all touch it.
     */
    private final Map<Integer, Request> requests = new ConcurrentHashMap<>();
    /**
     * Text collected so far for each ref whose last frame carried MORE.
     */
    private final Map<Integer, ByteArrayOutputStream> frames = new ConcurrentHashMap<>();

    private volatile BluetoothGatt gatt;
    /**
     * The operation whose GATT callback is awaited. The queue runs one operation at a time, so at
     * most one is running.
     */
    private volatile GattOperation running;
    /**
     * Set on STATE_CONNECTED. It decides whether linkDown reports onError or onDisconnect, and
     * whether fail() must disconnect.
     */
    private volatile boolean linkUp;
    /**
     * Never set back to false. Once set, callbacks, fail(), linkDown() and new operations all do
     * nothing or refuse to run.
     */
    private volatile boolean closed;
    /**
     * Set by disconnect() and fail(). linkDown() reconnects only while it is false.
     */
    private volatile boolean disconnectAsked;
    /**
     * Null until /Info answers 200. Until then findBySerial cannot find this connection.
     */
    private volatile String serial;
    /**
     * Guarded by the lock of the synchronized request().
     */
    private int lastRef = 0;

    BleConnection(Context context, String macAddress, MdsConnectionListener listener) {
        this.context = context;
        this.macAddress = macAddress;
        this.listener = listener;
    }

    String getSerial() {
        return serial;
    }

    /**
     * Queues the connect steps in order. Each step starts only after the previous one's callback.
     * If a step fails, fail() closes the connection, and every later step then throws in
     * protectedRun. The /Info request goes last; its answer sets serial and reports
     * onConnectionComplete.
     */
    void start() {
        GattOperation connect = new GattOperation("Connect", new Start() {
            @Override
            public boolean start() {
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
                // autoConnect is false, and callbacks arrive on this object. A null gatt fails the
                // operation.
                gatt = device.connectGatt(context, false, BleConnection.this, BluetoothDevice.TRANSPORT_LE);
                return gatt != null;
            }
        });
        // Set before enqueue so the 10000 ms wins over the 5000 ms minimum.
        connect.setTimeout(CONNECT_TIMEOUT_MS);
        enqueue(connect);
        enqueue(new GattOperation("Service discovery", new Start() {
            @Override
            public boolean start() {
                return gatt.discoverServices();
            }
        }));
        enqueue(new GattOperation("MTU request", new Start() {
            @Override
            public boolean start() {
                return gatt.requestMtu(MTU);
            }
        }));
        enqueue(new GattOperation("Enabling notifications", new Start() {
            @Override
            public boolean start() {
                // Discovery fails its operation when the service or either characteristic is
                // missing, so by the time this runs both exist.
                BluetoothGattCharacteristic data = gatt.getService(SERVICE_UUID).getCharacteristic(DATA_UUID);
                BluetoothGattDescriptor cccd = data.getDescriptor(CCCD_UUID);
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Both calls must succeed to start. onDescriptorWrite then finishes the operation.
                return gatt.setCharacteristicNotification(data, true) && gatt.writeDescriptor(cccd);
            }
        }));
        // The body of the answer is the serial. For example, "200 Z9" makes serial "Z9".
        request(GET, "/Info", new Request(null) {
            @Override
            void onResponse(int status, String body) {
                // Removed at once, so a later failure for this ref has nothing to reach.
                requests.remove(ref);
                if (status != STATUS_OK) {
                    fail(new MdsException("Sensor info: " + status + " " + body));
                    return;
                }
                // Set before the post, so findBySerial already finds this connection when the
                // listener is told.
                serial = body;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnectionComplete(macAddress, body);
                    }
                });
            }
        });
    }

    void disconnect() {
        disconnectAsked = true;
        // Queued behind pending operations. The flag is set at once, so the coming link loss is
        // never reconnected.
        enqueue(new GattOperation("Disconnect", new Start() {
            @Override
            public boolean start() {
                gatt.disconnect();
                return true;
            }
        }));
    }

    /**
     * Asks the sensor for notifications of the path (such as "/Meas/IMU9/52").
     */
    public MdsSubscription subscribe(String path, final MdsNotificationListener notificationListener) {
        // The subscription is returned before the sensor answers. A refusal or write failure
        // reaches the notification listener as onError.
        final Request request = new Request(notificationListener) {
            @Override
            void onResponse(int status, String body) {
                // On 200 the request stays registered, so notifications carrying its ref reach the
                // listener.
                if (status != STATUS_OK) {
                    failed(new MdsException(path + ": " + status + " " + body));
                }
            }
        };
        request(SUBSCRIBE, path, request);
        return new MdsSubscription() {
            @Override
            public void unsubscribe() {
                // remove(ref, request) is true only for the first unsubscribe while the
                // subscription is still registered. After a failure, a close or a repeat call,
                // nothing is sent.
                if (requests.remove(request.ref, request) && !closed) {
                    // UNSUBSCRIBE gets its own ref. Its answer only unregisters it.
                    request(UNSUBSCRIBE, "", new Request(null) {
                        @Override
                        void onResponse(int status, String body) {
                            requests.remove(ref);
                        }
                    });
                }
            }
        };
    }

    /**
     * Closes the link without telling the listener.
     */
    void close() {
        // A repeat call does nothing, so close() may be reached from fail(), linkDown() and
        // BleManager.connect in any order.
        if (closed) {
            return;
        }
        closed = true;
        linkUp = false;
        // Removal happens only while the map still holds this object, so a replacement connection
        // under the same MAC stays.
        BleManager.INSTANCE.remove(this);
        if (gatt != null) {
            gatt.close();
        }
        // Cleared first: the subscriptions end without an error.
        requests.clear();
        // Read once, since another thread may clear running at any time.
        GattOperation operation = running;
        if (operation != null) {
            // Stopping frees the queue. Its failure reaches fail() or a cleared request, which
            // both do nothing after close, so no listener hears it.
            operation.stop(new MdsException("Link closed: " + macAddress));
        }
    }

    /**
     * Builds [op][ref][UTF-8 path]. For example, GET "/Info" with ref 1 becomes the seven bytes
     * 'G', 1, '/', 'I', 'n', 'f', 'o'. The request is registered before its write is queued, so no
     * answer can arrive for an unknown ref.
     */
    private synchronized void request(byte op, String path, Request request) {
        // The ref cycles from 1 to 255: 0 gives 1, 254 gives 255, and 255 gives 1 again. It is
        // never 0.
        lastRef = lastRef % 255 + 1;
        final int ref = lastRef;
        request.ref = ref;
        requests.put(ref, request);
        byte[] text = path.getBytes(StandardCharsets.UTF_8);
        final byte[] bytes = new byte[text.length + 2];
        bytes[0] = op;
        // 255 is stored as the byte -1, and the reader recovers 255 with & 0xff.
        bytes[1] = (byte) ref;
        System.arraycopy(text, 0, bytes, 2, text.length);
        enqueue(new GattOperation("Request " + (char) op + " " + path, new Start() {
            @Override
            public boolean start() {
                BluetoothGattCharacteristic command = gatt.getService(SERVICE_UUID).getCharacteristic(COMMAND_UUID);
                command.setValue(bytes);
                command.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                return gatt.writeCharacteristic(command);
            }
        }) {
            // A failed write ends only its own request. A subscription's listener gets the error,
            // and a plain request fails the connection through Request.failed. A request already
            // answered, unsubscribed or cleared is left alone.
            @Override
            void failed(MdsException error) {
                Request failedRequest = requests.get(ref);
                if (failedRequest != null) {
                    failedRequest.failed(error);
                }
            }
        });
    }

    private void enqueue(GattOperation operation) {
        // Example: Connect keeps max(10000, 5000) = 10000. Any operation with a shorter timeout
        // gets 5000.
        operation.setTimeout(Math.max(operation.getTimeout(), OPERATION_TIMEOUT_MS));
        BleManager.INSTANCE.add(operation);
    }

    /**
     * A failure while connecting: the listener is told, and a link that is up is taken down.
     */
    private void fail(final MdsException error) {
        // Returns early so a failure seen during or after close never reaches the listener.
        if (closed) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
        // Disconnects before close(), because close() closes gatt.
        if (linkUp) {
            disconnectAsked = true;
            gatt.disconnect();
        }
        close();
    }

    private void linkDown() {
        if (closed) {
            return;
        }
        // Read before close() sets linkUp to false.
        boolean wasUp = linkUp;
        close();
        // The link never came up, so the connection attempt itself failed.
        if (!wasUp) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new MdsException("Connection failed: " + macAddress));
                }
            });
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDisconnect(macAddress);
            }
        });
        // close() has already removed this object from BleManager, so connect registers a fresh
        // connection that reports to the same listener.
        if (BleManager.INSTANCE.isReconnectToLastConnectedDeviceEnable && !disconnectAsked) {
            BleManager.INSTANCE.connect(context, macAddress, listener);
        }
    }

    private void post(Runnable runnable) {
        // Posting to the main handler keeps listener calls on the main thread in the order they
        // were posted.
        mainHandler.post(runnable);
    }

    /**
     * Ends the running operation with the result of its GATT callback.
     */
    private void finish(boolean success, String what) {
        // Each GATT callback answers the running operation. A null error completes it; otherwise
        // the operation ends in error and its failed() runs.
        GattOperation operation = running;
        if (operation != null) {
            operation.stop(success ? null : new MdsException(what + " failed: " + macAddress));
        }
    }

    /**
     * Callbacks arriving after close are ignored, so a stale link cannot reopen or report twice.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (closed) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            linkUp = true;
            finish(true, "Connect");
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnect(macAddress);
                }
            });
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Any status counts here. The running operation, such as an asked Disconnect,
            // completes, and linkDown then reports the loss.
            finish(true, "Disconnect");
            linkDown();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        // Succeeds only with status success and both characteristics present. Otherwise the
        // operation fails and fail() ends the connection.
        BluetoothGattService service = g.getService(SERVICE_UUID);
        finish(status == BluetoothGatt.GATT_SUCCESS && service != null
                && service.getCharacteristic(COMMAND_UUID) != null
                && service.getCharacteristic(DATA_UUID) != null, "Sensor service discovery");
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        finish(status == BluetoothGatt.GATT_SUCCESS, "MTU request");
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        finish(status == BluetoothGatt.GATT_SUCCESS, "Enabling notifications");
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        // Success means only that the write went out. The sensor's answer arrives later as data
        // frames.
        finish(status == BluetoothGatt.GATT_SUCCESS, "Request");
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
        byte[] frame = characteristic.getValue();
        // A frame needs at least the three header bytes. Frames from other characteristics are
        // skipped.
        if (closed || frame == null || frame.length < 3 || !DATA_UUID.equals(characteristic.getUuid())) {
            return;
        }
        // Example: byte -56 gives ref 200.
        int ref = frame[1] & 0xff;
        ByteArrayOutputStream text = frames.get(ref);
        if (text == null) {
            text = new ByteArrayOutputStream();
            frames.put(ref, text);
        }
        // Example: frames for ref 5 carrying "200 Z" with MORE, then "9" without it, join to "200
        // Z9".
        text.write(frame, 3, frame.length - 3);
        if ((frame[2] & MORE) != 0) {
            return;
        }
        // The buffer is dropped before the lookup, so a message for an unknown ref does not
        // linger.
        frames.remove(ref);
        final Request request = requests.get(ref);
        if (request == null) {
            return;
        }
        // Decoded only once complete, so a UTF-8 character split across two frames decodes
        // correctly.
        final String message = new String(text.toByteArray(), StandardCharsets.UTF_8);
        if (frame[0] == RESPONSE) {
            int space = message.indexOf(' ');
            try {
                // "200 Z9" gives status 200 and body "Z9". "404" gives status 404 and an empty
                // body. "OK" throws and fails the request.
                int status = Integer.parseInt(space < 0 ? message : message.substring(0, space));
                // Runs on the GATT callback thread, not the main thread.
                request.onResponse(status, space < 0 ? "" : message.substring(space + 1));
            } catch (NumberFormatException e) {
                request.failed(new MdsException("Bad response: " + message));
            }
        } else if (frame[0] == NOTIFICATION && request.notificationListener != null) {
            // A notification for a request without a listener is dropped.
            post(new Runnable() {
                @Override
                public void run() {
                    // Dropped when the subscription ended after the packet arrived.
                    if (requests.get(request.ref) == request) {
                        request.notificationListener.onNotification(message);
                    }
                }
            });
        }
    }

    /**
     * A request waiting for the sensor's response, and for a subscription its notifications.
     */
    private abstract class Request {
        /**
         * Null for plain requests, whose failure then fails the whole connection.
         */
        final MdsNotificationListener notificationListener;
        /**
         * Set by request() before the request is registered.
         */
        int ref;

        Request(MdsNotificationListener notificationListener) {
            this.notificationListener = notificationListener;
        }

        abstract void onResponse(int status, String body);

        /**
         * Ends the request; a subscription's listener gets the error, others fail the connection.
         */
        void failed(final MdsException error) {
            // Removing only this exact request makes failure happen at most once. It also skips a
            // request that was already answered, unsubscribed or cleared.
            if (!requests.remove(ref, this)) {
                return;
            }
            if (notificationListener == null) {
                fail(error);
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    notificationListener.onError(error);
                }
            });
        }
    }

    /**
     * Returning false makes protectedRun throw, so the operation fails without waiting for a
     * callback.
     */
    private interface Start {
        /** Starts the GATT call; false when it could not be started. */
        boolean start();
    }

    /**
     * A GATT call run by the queue. It stops when its GATT callback arrives, or on error, cancel
     * or timeout; a failure is handed to failed().
     */
    private class GattOperation extends QueueOperation<Void> {
        private final String what;
        private final Start start;

        GattOperation(String what, Start start) {
            this.what = what;
            this.start = start;
        }

        /**
         * Throws when closed, so operations still queued for a closed link fail at once.
         */
        @Override
        protected void protectedRun() throws Throwable {
            if (closed) {
                throw new MdsException(what + ": link closed " + macAddress);
            }
            // Set before the call starts, so a callback that arrives right away finds this
            // operation.
            running = this;
            if (!start.start()) {
                throw new MdsException(what + " could not start: " + macAddress);
            }
        }

        /**
         * A null error means success.
         */
        void stop(MdsException error) {
            if (error == null) {
                onCompleted();
            } else {
                onError(error);
            }
        }

        @Override
        protected void onCompleted(Void output) {
            // running is cleared only while it still names this operation, so a next operation
            // that has already started keeps its claim.
            clearRunning();
            super.onCompleted(output);
        }

        @Override
        protected void onError(Throwable throwable) {
            clearRunning();
            // failed() runs only if the state was below STATE_STOP_PENDING before super.onError,
            // so a repeated error reports nothing.
            boolean first = getState() < STATE_STOP_PENDING;
            super.onError(throwable);
            if (first) {
                failed(throwable instanceof MdsException ? (MdsException) throwable
                        : new MdsException(what + " failed: " + macAddress, throwable));
            }
        }

        /**
         * The default fails the connection. Request operations override this to fail only their
         * request.
         */
        void failed(MdsException error) {
            fail(error);
        }

        private void clearRunning() {
            if (running == this) {
                running = null;
            }
        }
    }
}
