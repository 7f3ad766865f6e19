/*
 * Scans for BLE sensors whose advertised name begins with "Elnoro", connects to the ones passed to
 * startConnecting through the Mds library, subscribes each to an IMU9 measurement stream at the
 * chosen sample rate, and writes every sample to a CSV file while logging is on. Button handlers
 * move the user from a start screen, through a scan list, to a logging screen. Most scan, connect,
 * subscribe and disconnect steps are posted to a Handler with a 500 ms or 1 s delay, so their
 * effects happen later and in the order they were posted. The lists mScanResArrayList and
 * mLogResArrayList share MyScanResult objects, and the Mds callbacks, the scan callback and the UI
 * handlers all read and write their connection, subscription and counter fields. Two broadcast
 * receivers restart a pending scan when Bluetooth or location comes back on, and retryConnection
 * in this class handles reconnecting after a drop.
 */
package com.elnoro.samples.sensorsample;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.elnoro.mds.Mds;
import com.elnoro.mds.MdsConnectionListener;
import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsNotificationListener;
import com.elnoro.mds.internal.connectivity.BleManager;
import com.elnoro.samples.sensorsample.csv.CsvLogger;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    /**
     * Every subscription is made against this Mds resource, and the contract JSON passed with it
     * names the device serial and measurement path.
     */
    public static final String URI_EVENTLISTENER = "suunto://MDS/EventListener";
    private Mds mMds;

    LinearLayout    linearLayout_startScanUI;
    LinearLayout    linearLayout_scanningUI;
    LinearLayout    linearLayout_loggingUI;

    RecyclerAdapterScanning scanAdapter;
    RecyclerAdapterLogging logAdapter;
    RecyclerAdapterPacketStats statsAdapter;

    /**
     * Holds every matching sensor found by the current scan, with no duplicate MAC addresses;
     * prepareScanLayout replaces it with a new list each time scanning begins.
     */
    ArrayList<MyScanResult> mScanResArrayList = new ArrayList<>();

    /**
     * Holds only the devices that were connected when the logging screen opened; the logging and
     * packet statistics adapters are both given this same list.
     */
    ArrayList<MyScanResult> mLogResArrayList = new ArrayList<>();
    Toast toast;

    private String measurement  = "/Meas/IMU9/";
    private String rate         = "52";
    /**
     * Built once from the defaults ("/Meas/IMU9/" + "52") and rebuilt whenever the spinner
     * changes, so a subscription uses whatever rate was selected when subscribe runs.
     */
    private String MEASUREMENT_PATH = measurement + rate;

    /**
     * Becomes true only inside the delayed runnable of startScanning and false inside the delayed
     * runnable of stopScanning; the Bluetooth and location receivers use it to decide whether to
     * resume scanning.
     */
    boolean scanningInProgress = false;

    /**
     * While true, each IMU notification is written to the CSV logger and advances the device's
     * prevUpdateTimestamp.
     */
    private boolean logging = false;
    /**
     * Set when the user asks to disconnect all sensors, so that retryConnection stops reconnecting
     * dropped devices; cleared when the logging screen is rebuilt.
     */
    boolean dcClicked = false;

    BluetoothAdapter mBluetoothAdapter;

    private CsvLogger mCsvLogger;
    /**
     * Wall-clock milliseconds at the start of logging; the stop handler subtracts it from the
     * current time to get the session length.
     */
    long loggingStartTime;
    String logFileLoc;

    Disposable mScanSubscription;
    /**
     * Static, so one RxBleClient is created lazily by getBleClient and shared by every instance of
     * this activity.
     */
    private static RxBleClient mBleClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Get UI components
        linearLayout_startScanUI = findViewById(R.id.startScanUI);
        linearLayout_scanningUI = findViewById(R.id.scanningUI);

        Button button_startScanning = findViewById(R.id.button_startScanning);

        // The scan list and the Mds instance are only set up here, so scan, connect and subscribe
        // work only after this button has been pressed.
        button_startScanning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                linearLayout_startScanUI.setVisibility(View.GONE);
                linearLayout_scanningUI.setVisibility(View.VISIBLE);
                prepareScanLayout();
                startScanning();
            }
        });

        // Get UI components
        final LinearLayout    linearLayout_Settings = findViewById(R.id.settingsUI);

        final Button button_openSettings = findViewById(R.id.button_openSettings);

        // Settings and the start screen swap visibility, so only one of them shows at a time.
        button_openSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                linearLayout_startScanUI.setVisibility(View.GONE);
                linearLayout_Settings.setVisibility(View.VISIBLE);
            }
        });

        final Button button_closeSettings = findViewById(R.id.button_closeSettings);

        button_closeSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                linearLayout_Settings.setVisibility(View.GONE);
                linearLayout_startScanUI.setVisibility(View.VISIBLE);
            }
        });

        final Spinner spinner_sampleRate = findViewById(R.id.spinner_sampleRate);

        // Create an ArrayAdapter using the string array and a default spinner layout.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.sample_rates,
                android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner.
        spinner_sampleRate.setAdapter(adapter);

        // Default spinner option at index 2.
        spinner_sampleRate.setSelection(2);

        // Sets action the item is selected.
        spinner_sampleRate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The selected entry text is used directly as the rate, so each entry of
                // R.array.sample_rates has to parse as an integer: subscribe and the stop-logging
                // handler both call Integer parsing on it.
                String sampleRate = adapterView.getItemAtPosition(i).toString();
                Log.i(LOG_TAG, "Sample Rate: " + sampleRate);
                rate = sampleRate;
                MEASUREMENT_PATH = measurement + rate;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Check if bluetooth and GPS persmissions are on
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Both the Bluetooth adapter and the location manager must be set before the receivers are
        // registered, because their callbacks use these fields.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Requests location and storage access only when at least one of them is missing; the
        // result is not handled in this class.
        requestNeededPermissions();

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Watches adapter state so a pending scan can resume once Bluetooth is on again.
        registerReceiver(mReceiver, filter);

        filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_PROVIDER_CHANGED);
        // Only PROVIDERS_CHANGED_ACTION is acted on by the receiver, even though
        // ACTION_PROVIDER_CHANGED is also in the filter.
        registerReceiver(locationSwitchStateReceiver, filter);

        // Both prompts can appear at launch: the system Bluetooth enable request and, if GPS is
        // off, the settings dialog.
        turnOnBluetooth();
        turnOnGPS();
    }

    /**
     * Reacts to Bluetooth adapter state: when it turns off, the enable request is shown again, and
     * when it turns on, scanning restarts if a scan was running.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF: {
                        Log.i(LOG_TAG, "Bluetooth off");
                        turnOnBluetooth();
                        break;
                    }
                    case BluetoothAdapter.STATE_TURNING_OFF: {
                        Log.i(LOG_TAG, "Turning Bluetooth off...");
                        break;
                    }
                    case BluetoothAdapter.STATE_ON: {
                        Log.i(LOG_TAG, "Bluetooth on");
                        // Scanning restarts only when the user had started a scan, so turning
                        // Bluetooth on from the start screen does not begin scanning.
                        if (scanningInProgress) {
                            startScanning();
                        }
                        break;
                    }
                    case BluetoothAdapter.STATE_TURNING_ON: {
                        Log.i(LOG_TAG, "Turning Bluetooth on...");
                        break;
                    }
                }
            }
        }
    };

    private void turnOnBluetooth() {
        if (!mBluetoothAdapter.isEnabled()) {
            Intent eintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 1 is also used for the permission request, but no activity result is
            // handled in this class.
            startActivityForResult(eintent, 1);
        }
    }

    LocationManager locationManager;

    /**
     * Checks only the GPS provider, unlike the receiver below, which treats either GPS or network
     * location as enough.
     */
    private void turnOnGPS() {
        boolean isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!isGPSEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("GPS Disabled");
            builder.setMessage("Please enable GPS to use this app.");

            // Opens the system location settings and closes the dialog; the receiver then sees the
            // provider change once the user turns location on.
            builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);

                    dialog.cancel();
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Resumes a pending scan when location comes back and prompts again when both GPS and network
     * location are off.
     */
    private BroadcastReceiver locationSwitchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // Either provider counts as location on, but a change that leaves GPS off and
                // network on still raises no prompt here.
                if (isGpsEnabled || isNetworkEnabled) {
                    Log.i(LOG_TAG, "Location on");

                    if (scanningInProgress)
                    {
                        startScanning();
                    }
                } else {
                    Log.i(LOG_TAG, "Location off");
                    turnOnGPS();
                }
            }
        }
    };

    /**
     * Returns false at the first permission not granted, and true when every one is granted, when
     * none are given, or when either argument is null.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only the coarse and fine location and external storage read and write permissions are
     * requested, all in one request.
     */
    void requestNeededPermissions() {
        int PERMISSION_ALL = 1;
        String[] PERMISSIONS = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE


        };


        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }
    }

    /**
     * A new Mds instance replaces any earlier one each time scanning is prepared; turning off the
     * library's own reconnect to the last device leaves reconnection to retryConnection.
     */
    private void initMds()
    {
        mMds = Mds.builder().build(this);


        BleManager.INSTANCE.isReconnectToLastConnectedDeviceEnable = false;
    }

    /**
     * Runs every time the start-scan button is pressed, so each scan starts from an empty device
     * list bound to a new adapter.
     */
    private void prepareScanLayout()
    {
        // Initialize logging screen
        scanAdapter = new RecyclerAdapterScanning(this);
        mScanResArrayList = new ArrayList<>();

        // The adapter gets the same list object that the scan callback appends to, so
        // notifyDataSetChanged shows new devices without copying.
        scanAdapter.setmScanResArrayList(mScanResArrayList);

        // Set-up Scanning RecyclerView
        initMds();
        RecyclerView recyclerView = findViewById(R.id.recyclerView_scanning);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(scanAdapter);

        // Prepare layout for onFinishedScanClicked
        linearLayout_loggingUI = findViewById(R.id.loggingUI);
        Button button_finishConnecting = findViewById(R.id.button_finishConnecting);

        button_finishConnecting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                prepareLogLayout();
            }
        });
    }

    /**
     * Sets the UI  for scanning and logging
     */
    private void prepareLogLayout() {
        // The scan is disposed 500 ms later by stopScanning, so a few more scan results can still
        // be added to mScanResArrayList after this call.
        stopScanning();
        dcClicked = false;

        // Only devices whose connected flag is set now are subscribed and shown; devices still
        // connecting at this moment are left out of logging.
        mLogResArrayList = new ArrayList<MyScanResult>();
        // Get connected devices
        for(MyScanResult device : mScanResArrayList)
        {
            if (device.connected)
            {
                mLogResArrayList.add(device);
                // Each subscription starts 500 ms later through startSubscribing, so the logging
                // list can show devices before any data arrives.
                startSubscribing(device);
            }
        }

        logAdapter = new RecyclerAdapterLogging();
        logAdapter.setmLogResArrayList(mLogResArrayList);

        RecyclerView logRecyclerView = findViewById(R.id.recyclerView_logging);
        logRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        logRecyclerView.setAdapter(logAdapter);

        statsAdapter = new RecyclerAdapterPacketStats();
        // The packet statistics view reads the same device objects, so the receivedPackets counts
        // gathered while logging appear there after stopping.
        statsAdapter.setmPacketStatsResArrayList(mLogResArrayList);

        RecyclerView statRecyclerView = findViewById(R.id.recyclerView_loggingPacketStats);
        statRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        statRecyclerView.setAdapter(statsAdapter);

        final TextView textView_expectedPackets = findViewById(R.id.textView_expectedPackets);

        linearLayout_scanningUI.setVisibility(View.GONE);
        linearLayout_loggingUI.setVisibility(View.VISIBLE);

        final Button button_startLogging = findViewById(R.id.button_startLogging);
        final Button button_stopLogging = findViewById(R.id.button_stopLogging);
        final Button button_returnLogging = findViewById(R.id.button_returnLogging);
        final TextView textView_loggingHeading = findViewById(R.id.textView_loggingHeading);
        final TextView textView_loggingInfo = findViewById(R.id.textView_loggingInfo);
        final TextView textView_disconnectSensors = findViewById(R.id.textView_disconnectSensors);

        // onStartLogClicked creates the CSV file and sets logging, so notifications that arrive
        // from this point on are written as rows.
        button_startLogging.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onStartLogClicked();
                textView_loggingHeading.setText(getResources().getString(R.string.logging_heading_isLogging));
                textView_loggingInfo.setText(getResources().getString(R.string.logging_info_isLogging));
                textView_disconnectSensors.setVisibility(View.INVISIBLE);
                button_startLogging.setVisibility(View.GONE);
                button_stopLogging.setVisibility(View.VISIBLE);
            }
        });

        // Disconnecting is delayed per device in disconnectSensor, so the screen changes right
        // away while the unsubscribe and disconnect steps finish about a second later.
        textView_disconnectSensors.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Set before the disconnects so that the onDisconnect callbacks they cause do not
                // schedule reconnects through retryConnection.
                dcClicked = true;
                for (MyScanResult device : mScanResArrayList) {
                    disconnectSensor(device);
                }

                stopScanning();
                linearLayout_loggingUI.setVisibility(View.GONE);
                linearLayout_startScanUI.setVisibility(View.VISIBLE);
            }
        });

        // Saves the CSV first, so logFileLoc holds the saved location before it is shown in the
        // info text.
        button_stopLogging.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onStopLogClicked();

                // Measured from the start press to this press, so it includes any time a sensor
                // was disconnected.
                long loggingTime = System.currentTimeMillis() - loggingStartTime;
                statsAdapter.setLoggingTime(loggingTime);
                statsAdapter.setSampleRate(Integer.parseInt(rate));
                statsAdapter.notifyDataSetChanged();

                String logStoppedInfo = getResources().getString(R.string.logging_info_stopped) + logFileLoc;

                // loggingTime/1000 is long division, so partial seconds are dropped: at rate 52
                // with 10,700 ms of logging, 10 s × 52 gives 520 expected packets.
                int expectedPackets = (int) (Integer.parseInt(rate) * (loggingTime/1000));

                textView_loggingHeading.setText(getResources().getString(R.string.logging_heading_stopped));
                textView_loggingInfo.setText(logStoppedInfo);
                textView_expectedPackets.setText("Expected packets: " + expectedPackets);
                textView_expectedPackets.setVisibility(View.VISIBLE);
                logRecyclerView.setVisibility(View.GONE);
                statRecyclerView.setVisibility(View.VISIBLE);
                button_stopLogging.setVisibility(View.GONE);
                button_returnLogging.setVisibility(View.VISIBLE);

            }
        });

        // Returns to the ready state on the same screen without rebuilding adapters or
        // subscriptions, so the sensors keep streaming between sessions.
        button_returnLogging.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                for(MyScanResult device : mLogResArrayList)
                {
                    // Counts and the last logged timestamp are cleared so the next session starts
                    // from zero.
                    device.receivedPackets = 0;
                    device.prevUpdateTimestamp = 0;
                }

                textView_loggingHeading.setText(getResources().getString(R.string.logging_heading_ready));
                textView_loggingInfo.setVisibility(View.VISIBLE);
                textView_loggingInfo.setText(getResources().getString(R.string.logging_info_ready));
                textView_disconnectSensors.setVisibility(View.VISIBLE);
                textView_expectedPackets.setVisibility(View.GONE);
                statRecyclerView.setVisibility(View.GONE);
                logRecyclerView.setVisibility(View.VISIBLE);
                button_returnLogging.setVisibility(View.GONE);
                button_startLogging.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Create a delay, set scanning in progress and scan
     */
    public void startScanning()
    {
        Handler handler = new Handler();

        // The 500 ms delay lets a stopScanning posted just before run first, since runnables
        // posted with equal delays on one Handler run in the order they were posted.
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                scanningInProgress = true;
                scan();
            }
        }, 500);
    }

    /**
     * Start looking for nearby elnoro sensors
     */
    public void scan() {
        // Called from startScanning, from the receivers through it, and again from the error path
        // below, which restarts a failed scan itself.
        Log.i(LOG_TAG, "Scanning started click");

        final com.polidea.rxandroidble2.scan.ScanSettings settings = new com.polidea.rxandroidble2.scan.ScanSettings.Builder()
                .build();

        // Disposes any running scan first, so only one scan subscription is active and each result
        // is handled once.
        if (mScanSubscription != null) {
            mScanSubscription.dispose();
        }
        mScanSubscription =
                getBleClient().scanBleDevices(settings).subscribe(
                        scanResult -> {
                            Log.d(LOG_TAG, "scanResult: "+scanResult);
                            // Process scan result here. filteredScanResult
                            if (scanResult.getBleDevice() != null
                                    && scanResult.getBleDevice().getName() != null
                                    && scanResult.getBleDevice().getName().startsWith("Elnoro"))
                            {
                                // A device is matched by MAC address, so repeated advertisements
                                // from one sensor add only one entry, and its stored entry is
                                // never updated from later results.
                                MyScanResult msr = new MyScanResult(scanResult);
                                MyScanResult existingDevice = getDevice(msr.macAddress);

                                // Existing entries are left as they are, so connection state kept
                                // on a device survives further scan results.
                                if (existingDevice == null) {
                                    mScanResArrayList.add(msr);
                                    scanAdapter.notifyDataSetChanged();
                                }
                            }
                        },
                        throwable -> {
                            Log.e(LOG_TAG, "scan error: " + throwable);

                            // After a scan error, the scan restarts itself after 1 s. Each retry
                            // disposes and replaces mScanSubscription.
                            Handler handler = new Handler(Looper.getMainLooper());
                            // The retry goes through scan() directly, so it does not change
                            // scanningInProgress and restarts even when stopScanning has since
                            // disposed the subscription.
                            handler.postDelayed(() -> scan(), 1000);
                        }
                );
    }

    /**
     * Stop scanning process
     */
    public void stopScanning()
    {
        // Both the flag change and the disposal wait 500 ms, so for that time the receivers still
        // see scanningInProgress as true.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                scanningInProgress = false;

                if (mScanSubscription != null) {
                    Log.i(LOG_TAG, "Scanning stopped");
                    mScanSubscription.dispose();
                    mScanSubscription = null;
                }
            }
        }, 500);
    }

    /**
     * Stops and restarts scanning
     */
    final void retryScan()
    {
        // Both steps are posted with the same 500 ms delay, so the old scan is disposed before the
        // new one starts.
        stopScanning();
        startScanning();
    }

    /**
     * Searches for device in mScanResArrayList
     * @param macAddress
     * Returns the device if found. Otherwise returns null
     */
    private MyScanResult getDevice(final String macAddress) {
        // Compares the full MAC address string with equals, and returns the first match because
        // scan results never add a duplicate.
        for(MyScanResult device : mScanResArrayList) {
            if (device.macAddress.equals(macAddress))
                return device;
        }

        return  null;
    }

    /**
     * Stops scanning and starts connecting to sensor
     * @param macAddress MAC address of sensor to connect to
     * @param name Name of sensor to connect to
     */
    public void startConnecting(String macAddress, String name) {
        Log.i(LOG_TAG, "StartConnecting, scanningInProgress: " + scanningInProgress);

        // Scanning is paused during a connection attempt, and onConnectionComplete or onDisconnect
        // starts it again.
        if (scanningInProgress) {
            stopScanning();
        }

        // Unknown addresses are ignored, so only devices found by the current scan can be
        // connected.
        MyScanResult device = getDevice(macAddress);

        if (device == null)
            return;

        // Make this device seem always on to make ui more responsive
        device.connectionInProgress = true;
        device.name = name;
        scanAdapter.notifyDataSetChanged();

        // The connect waits 500 ms, the same delay as the scan stop above, so scanning is stopped
        // when the connection attempt begins.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connect(macAddress);
            }
        }, 500);
    }

    /**
     * Connects to sensor
     * @param macAddress MAC address of sensor to connect to
     */
    private void connect(String macAddress)
    {
        // The BLE device is looked up from the shared client only to supply its address and name
        // for logging and the Mds connect call.
        final RxBleDevice bleDevice = getBleClient().getBleDevice(macAddress);

        Log.i(LOG_TAG, "Connecting to BLE device: " + bleDevice.getMacAddress());
        // The callbacks below keep each device's connected and connectionInProgress flags up to
        // date, and the scanning and logging screens decide what to show from those flags.
        mMds.connect(bleDevice.getMacAddress(),new MdsConnectionListener() {

            @Override
            public void onConnect(String macAddress) {
                Log.d(LOG_TAG, "onConnect:"+bleDevice.getName());

                // If the connection has not completed 1 s after the link comes up, the link is
                // dropped again 500 ms later by hardDisconnect, so a half-open connection does not
                // stay in place.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MyScanResult device = getDevice(macAddress);

                        if (device == null)
                            return;

                        Log.i(LOG_TAG, "Hard disconnecting, connected: " + device.connected);
                        if (!device.connected) {
                            hardDisconnect(device);
                        }
                    }
                    }, 1000);
            }

            @Override
            public void onConnectionComplete(String macAddress, String serial) {
                Log.d(LOG_TAG, "Connection complete:" + serial);

                MyScanResult device = getDevice(macAddress);

                // A device already connected and not yet subscribed is a repeated completion, so
                // it is ignored instead of restarting scanning again.
                if (device == null || (device.connected && !device.isSubscribed()))
                    return;

                // A subscribed device reaching here is reconnecting during logging, so its stream
                // is restarted, the logging list refreshes, and scanning stays stopped.
                if (device.isSubscribed()) {
                    device.connected = true;

                    Log.d(LOG_TAG, "resubscribing: " + macAddress);
                    startSubscribing(device);
                    device.connectionInProgress = false;
                    logAdapter.notifyDataSetChanged();
                    return;
                }

                scanAdapter.notifyDataSetChanged();

                // Marking the device connected here makes it eligible for the logging list when
                // the user finishes connecting.
                device.connected = true;
                device.connectionInProgress = false;
                // Scanning resumes so more sensors can be found and connected after this one.
                startScanning();
            }

            @Override
            public void onError(MdsException e) {
                Log.e(LOG_TAG, "onError Connect:" + e);
            }

            @Override
            public void onDisconnect(final String bleAddress) {
                Log.i(LOG_TAG, "onDisconnect: " + bleAddress);

                MyScanResult device = getDevice(bleAddress);

                if (device == null)
                    return;

                // Cleared first, so the 1 s check after onConnect and retryConnection both see the
                // device as down.
                device.connected = false;

                // For a device that had delivered data, connectionInProgress is cleared so
                // retryConnection does not skip it, and a reconnect is tried after 1 s unless the
                // user has asked to disconnect all sensors.
                if (device.isSubscribed()) {
                    device.connectionInProgress = false;
                    logAdapter.notifyDataSetChanged();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            retryConnection(bleAddress);
                        }
                    }, 1000);

                    return;
                }

                // A device that dropped while connecting, before it sent data, is dropped from the
                // scan list and scanning restarts so it can be found again.
                if (device.connectionInProgress) {
                    Context context = getApplicationContext();
                    CharSequence text = "Sensor disconnected: " + bleAddress;
                    int duration = Toast.LENGTH_SHORT;

                    toast = Toast.makeText(context, text, duration);
                    toast.show();
                    removeSensor(bleAddress);

                    scanAdapter.notifyDataSetChanged();
                    startScanning();
                }
            }
        });
    }

    /**
     * Retries connection to specific sensor.
     * @param macAddress MAC address of sensor to retry connection on
     */
    private void retryConnection(String macAddress) {
        // After the user asks to disconnect all sensors, no dropped device is reconnected.
        if (dcClicked) {
            return;
        }

        Log.d(LOG_TAG, "Retrying connection on: " + macAddress);

        MyScanResult device = getDevice(macAddress);

        // A device that has already reconnected, or that has a connection attempt in flight, needs
        // no new attempt; this stops repeated drops from stacking up attempts.
        if (device == null || device.connected)
            return;

        if (device.connectionInProgress)
            return;

        startConnecting(macAddress, device.name);
    }

    /**
     * Removes sensor from mScanResArrayList.
     * @param macAddress MAC address of sensor to be removed
     */
    private void removeSensor(String macAddress) {
        // Removes only the first entry with this MAC address, which is enough because scan results
        // never add a duplicate.
        for (int i = 0; i < mScanResArrayList.size(); i++) {
            if (mScanResArrayList.get(i).macAddress.equals(macAddress)) {
                mScanResArrayList.remove(i);
                return;
            }
        }
    }

    /**
     * Starts subscribing to sensor
     * @param device MyScanResult object to be subscribed to
     */
    private void startSubscribing(MyScanResult device) {
        // A device still marked subscribed is unsubscribed first, unless it is reconnecting; both
        // steps wait 500 ms, and the unsubscribe was posted first, so it runs before the new
        // subscribe.
        if (device.isSubscribed()) {
            if (!device.connectionInProgress) {
                unsubscribeSensor(device);
            }
        }

        Handler handler = new Handler();
        // subscribe takes the rate at the time it runs, so a spinner change takes effect on the
        // next subscription.
        handler.postDelayed(new Runnable() {
            @Override
            public void run () {
                subscribe(device);
            }
        }, 500);
    }

    /**
     * Subscribes to sensor
     * @param device MyScanResult object to be subscribed to
     */
    private void subscribe(MyScanResult device)
    {
        if (device == null)
            return;

        // Serial and name are captured once so every CSV row from this subscription carries the
        // same identity.
        final String serial = device.serial;
        final String name = device.name;

        // The contract names a resource such as serial + "/Meas/IMU9/52", and the serial must be
        // set before subscribing or the URI is malformed.
        final String strContract = "{\"Uri\": \"" + device.serial + MEASUREMENT_PATH + "\"}";
        Log.d(LOG_TAG, strContract);

        // Initial estimate, will be updated
        final int initialMsPerSample = 1000 / Integer.valueOf(rate);

        // initialMsPerSample uses integer division: at rate 52 it is 1000/52 = 19 ms, so an
        // 8-sample packet is first given a span of 152 ms.
        device.subscription = mMds.subscribe(URI_EVENTLISTENER, strContract, new MdsNotificationListener() {
            @Override
            public void onNotification(String data) {
                ImuModel imuModel = new Gson().fromJson(data,ImuModel.class);

                // Each sensor keeps its own prevUpdateTimestamp, which only advances while logging.
                // So the span is measured from this sensor's last logged packet. Zero means no
                // packet has been logged yet.
                long diffTs = imuModel.getBody().getTimestamp() - device.prevUpdateTimestamp;
                // The fallback span is used for the first logged packet and whenever the timestamp
                // goes backwards; otherwise the gap since the last logged packet is used.
                if( (device.prevUpdateTimestamp == 0) || (diffTs < 0) ) {
                    diffTs = initialMsPerSample * imuModel.getBody().getArrayAcc().length;
                }

                int len = imuModel.getBody().getArrayAcc().length;

                // The first notification confirms the subscription, and the scan list refreshes to
                // show it.
                if(!device.isSubscribed()) {
                    device.markSubscribed();
                    scanAdapter.notifyDataSetChanged();
                }

                // The watchdog runs only after the logging screen exists and only for packets that
                // carry samples.
                if (logAdapter != null && len > 0) {
                    device.imuModel = imuModel;
                    logAdapter.notifyDataSetChanged();

                    // This device's counter is set to -1 so the loop below brings it to 0; every
                    // other logged device grows by one per notification from any sensor.
                    device.watchDogCounter = -1;

                    for(MyScanResult tempDevice : mLogResArrayList) {
                        tempDevice.watchDogCounter ++;

                        // A disconnected device, or any device while the notifying device has a
                        // connection in progress, gets a 30-count grace period instead of being
                        // checked.
                        if (!tempDevice.connected || device.connectionInProgress) {
                            tempDevice.watchDogCounter = -30;
                            continue;
                        }

                        // More than 30 notifications from other sensors with none from this device
                        // triggers a resubscribe, and -30 gives it 60 more notifications before
                        // the next try.
                        if (tempDevice.watchDogCounter > 30) {
                            tempDevice.watchDogCounter = -30;

                            Log.i("Trying Resubscribe", "Name: " + tempDevice.name);

                            tryToResubscribe(tempDevice);

                            Log.i("Trying Resubscribe", "Name2: " + tempDevice.name);
                        }
                    }
                }

                if (logging) {
                    // Counts samples, not notifications: a packet with 8 samples adds 8.
                    device.receivedPackets += len;
                    for (int i = 0; i < len; i++) {
                        // Samples are spread across diffTs starting at the packet timestamp: with
                        // timestamp 10,000, diffTs 152 and len 8, sample 3 gets 10,000 + 456/8 =
                        // 10,057.
                        long timestamp = imuModel.getBody().getTimestamp() + i * diffTs / len;
                        Date date = new Date();
                        // The Time column is the phone's wall-clock time when the row is written,
                        // so all samples of one packet share nearly the same value.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSS");
                        String time = formatter.format(date);

                        // Locale.US keeps the decimal point as a period, so the comma-separated
                        // columns line up with the header written in onStartLogClicked.
                        mCsvLogger.appendLine(String.format(Locale.US,"%s,%d,%s,%s,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f",
                                time,
                                timestamp,
                                name,
                                serial,
                                imuModel.getBody().getArrayAcc()[i].getX(),
                                imuModel.getBody().getArrayAcc()[i].getY(),
                                imuModel.getBody().getArrayAcc()[i].getZ(),
                                imuModel.getBody().getArrayGyro()[i].getX(),
                                imuModel.getBody().getArrayGyro()[i].getY(),
                                imuModel.getBody().getArrayGyro()[i].getZ(),
                                imuModel.getBody().getArrayMagnl()[i].getX(),
                                imuModel.getBody().getArrayMagnl()[i].getY(),
                                imuModel.getBody().getArrayMagnl()[i].getZ()));

                    }
                    // Updated only while logging, so after a pause the first packet of a new
                    // session has a large gap unless the return button reset this field to 0.
                    device.prevUpdateTimestamp = imuModel.getBody().getTimestamp();
                }
            }

            @Override
            public void onError(MdsException error) {
                Log.e(LOG_TAG, "subscription onError(): ", error);
                // Any subscription error leads to a resubscribe 500 ms later, as long as the
                // device still holds a subscription.
                tryToResubscribe(device);
            }
        });
    }

    /**
     * Tries to resubscribe to sensor
     * @param device MyScanResult object to be resubscribed to
     */
    private void tryToResubscribe(final MyScanResult device) {
        if (device == null)
            return;

        // A device without a subscription is skipped, so a resubscribe already underway, which has
        // cleared the field, is not started twice.
        if (device.subscription != null) {
            Log.i(LOG_TAG, "Trying to resubscribe BLE device: " + device.macAddress);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run () {
                    // Checked again after the delay because another resubscribe or unsubscribe may
                    // have cleared the subscription in the meantime.
                    if (device.subscription == null)
                        return;
                    device.subscription.unsubscribe();
                    device.subscription = null;
                    logAdapter.notifyDataSetChanged();
                    // The subscription field was just cleared, so the unsubscribe check in
                    // startSubscribing finds nothing to undo, and only the new subscribe runs.
                    startSubscribing(device);
                }
            }, 500);
        }
    }

    /**
     * Tries to properly disconnect from device
     * @param device MyScanResult object to be disconnected from
     */
    private void hardDisconnect(final MyScanResult device) {
        if (device == null)
            return;

        // The disconnect and flag change are delayed 500 ms, after the 1 s check in onConnect, so
        // a drop happens about 1.5 s after the link came up.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run () {
                Log.i(LOG_TAG, "HardDisconnecting from BLE device: " + device.macAddress);
                mMds.disconnect(device.macAddress);
                device.connected = false;
            }
        }, 500);
    }

    /**
     * Unsubscribe from given sensor
     * @param device MyScanResult object to be unsubscribed
     */
    private void unsubscribeSensor(final MyScanResult device) {
        if (device == null)
            return;

        Log.i(LOG_TAG, "Unsubscribing from BLE device: " + device.macAddress);

        // The subscription is cleared and the device marked unsubscribed only after the delay, so
        // during those 500 ms isSubscribed still reports true.
        if (device.subscription != null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run () {
                    // unsubscribe is called without a null check, so the subscription is taken to
                    // still exist when this runs.
                    device.subscription.unsubscribe();
                    device.subscription = null;
                    device.markUnsubscribed();
                }
            }, 500);
        }
    }

    /**
     * Unsubscribe and disconnect from sensor given specific MAC address
     * @param device MyScanResult object to be disconnected from
     */
    public void disconnectSensor(final MyScanResult device) {
        // Devices that are not connected are skipped, so this can be called over the whole scan
        // list.
        if (device == null || !device.connected) return;

        Handler handler = new Handler();
        // The unsubscribe and the disconnect are each posted 500 ms after this outer step; the
        // unsubscribe is posted first and so runs first, about 1 s after the call.
        handler.postDelayed(new Runnable() {
            @Override
            public void run () {
                unsubscribeSensor(device);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run () {
                        Log.i(LOG_TAG, "Disconnecting from BLE device: " + device.macAddress);
                        mMds.disconnect(device.macAddress);
                        device.connected = false;
                    }
                }, 500);
            }
        }, 500);
    }

    /**
     * Return BleClient of sensor
     * @return RxBleClient of sensor
     */
    private RxBleClient getBleClient() {
        // Created from the first activity that needs it and kept in a static field for the life of
        // the process.
        if (mBleClient == null) {
            mBleClient = RxBleClient.create(this);
        }
        return mBleClient;
    }

    /**
     * Create CSV log file and prepares it for appending column headers and data
     */
    public void onStartLogClicked() {
        // Recorded with the wall clock, the same clock the stop handler uses, so their difference
        // is the session length.
        loggingStartTime = System.currentTimeMillis();
        mCsvLogger = new CsvLogger();
        // The 13 header columns match the 13 fields of the row format in subscribe.
        mCsvLogger.appendHeader("Time,Timestamp (ms),Name,Serial,AccX,AccY,AccZ,GyroX,GyroY,GyroZ,MagnlX,MagnlY,MagnlZ");
        // Set last, so that no notification tries to write before the logger and header exist.
        logging = true;
    }

    /**
     * Save CSV log file
     */
    public void onStopLogClicked() {
        // Cleared before saving so no notification appends to the logger while its file is being
        // finished.
        logging = false;
        logFileLoc = mCsvLogger.finishSavingLogs(this, LOG_TAG);
    }

    /**
     * Unsubscribe, disconnect, and unregister broadcasts on destroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both receivers were registered in onCreate, so they are unregistered here.
        unregisterReceiver(mReceiver);
        unregisterReceiver(locationSwitchStateReceiver);

        // Each disconnect is posted with a delay, so the work runs after the activity is
        // destroyed; disconnectSensor skips devices that are not connected.
        for(MyScanResult device : mScanResArrayList) {
            disconnectSensor(device);
        }

        // Disposes any running scan 500 ms later, which also clears scanningInProgress.
        stopScanning();
    }
}
