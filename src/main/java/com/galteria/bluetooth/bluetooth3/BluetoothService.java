/*
 * Runs the watch's long-lived Bluetooth service. On start it registers an event manager and a set
 * of detectors, then power-cycles the adapter, renames it, pairs with a device and brings up
 * profiles, restarting that stack whenever the adapter goes off and back on. Bytes read from the
 * link collect in currentBytes, are split into version-2 frames made of a header and a
 * length-prefixed payload, decoded into Message objects and handed to the event manager, which
 * also gets messages passed to messageReceived. A background HandlerThread started in onCreate is
 * shared by several analytics detectors, and onDestroy unregisters observers, receivers and
 * managers and stops that thread.
 */
package com.galteria.bluetooth.bluetooth3;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import com.galteria.bluetooth.ble.promise.BleDeferredPowerState;
import com.galteria.bluetooth.ble.promise.BleDeferredServer;
import com.galteria.bluetooth.ble.promise.framework.PromiseException;
import com.galteria.bluetooth.ble.promise.power.PowerCycle;
import com.galteria.bluetooth.ble.promise.power.PowerState;
import com.galteria.bluetooth.events.EventManager;
import com.galteria.bluetooth.profiles.BluetoothProfileManager;
import com.galteria.bluetooth.profiles.PairBluetooth3;
import com.galteria.bluetooth.profiles.gatt.StartGattAdvertising;
import com.galteria.bluetoothancs.BuildConfig;
import com.galteria.communication.actions.WatchSettingsAction;
import com.galteria.communication.actions.WatchSettingsActionBuilder;
import com.galteria.communication.bluetooth.BluetoothConnection;
import com.galteria.communication.bluetooth.BluetoothMessageListener;
import com.galteria.communication.bluetooth.BluetoothStatusHandler;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.messages.MessageConstants;
import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.Utilities;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;
import com.galteria.controller.sync.WatchSyncConnectionMonitor;
import com.galteria.data.object.analytics.DumpsysBatteryStatsHelper;
import com.galteria.data.object.bluetooth_status.BluetoothNotificationObserver;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.detector.BluetoothPowerStateDetector;
import com.galteria.detector.BluetoothRadioDetector;
import com.galteria.detector.DeviceStatusDetector;
import com.galteria.detector.ForgotPhoneDetector;
import com.galteria.detector.OlioTimeRequester;
import com.galteria.detector.UnitSecurityDetector;
import com.galteria.detector.WatchUiDetector;
import com.galteria.detector.analytics.BatteryStatus;
import com.galteria.detector.analytics.FirmwareRebootDetector;
import com.galteria.detector.analytics.SendLogsDetector;
import com.galteria.detector.analytics.UnresponsiveWatchDetector;
import com.galteria.olios.analytics.DefaultExceptionHandler;
import com.galteria.olios.detector.DetectorManager;
import com.galteria.olios.detector.ManagedDetector;
import com.galteria.server.RequestManager;
import com.galteria.server.request.RequestsContract;
import com.galteria.util.ALog;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;

/**
 * Implementing BluetoothMessageListener lets the connection layer push raw bytes (readBytes),
 * decoded messages and connection-state changes into this service.
 */
public class BluetoothService extends Service implements BluetoothMessageListener{
    /**
     * Created in onStartCommand from the detector list and unregistered in onDestroy.
     */
    DetectorManager detectorManager;

    /**
     * Runs at background priority so detectors given mBackgroundHandler keep their work off the
     * main thread; started in onCreate and quit in onDestroy.
     */
    private HandlerThread mBackgroundThread = new HandlerThread("AnalyticsBackgroundThread", Process.THREAD_PRIORITY_BACKGROUND);
    private Handler mBackgroundHandler;


    /**
     * The current pairing flow. It is null when no flow has been started; startBluetoothStack sets
     * it and cancelBluetoothStack clears it.
     */
    PairBluetooth3 pairBluetooth3 = null;
    EventManager eventManager;
    BroadcastReceiver mBondingBroadcastReceiver;
    BroadcastReceiver mBondingStateBR;


    private BluetoothConnection mConnection;
    private RequestDatabaseContentObserver mRequestsObserver;
    private BluetoothPowerStateDetector bluetoothPowerStateDetector;
    private BluetoothStatusHandler bluetoothStatusHandler;
    /**
     * Guards onStartCommand so repeated start requests set up detectors and Bluetooth monitoring
     * only once per service instance.
     */
    boolean isStarted = false;

    /**
     * Bytes received that do not yet form a complete frame; readBytes appends to it and consumes
     * whole frames, and connectionChanged clears it.
     */
    byte[] currentBytes = new byte[]{};


    /**
     * Logs the signal strength of a discovered device, but only when its address matches the
     * currently connected device; every other discovery result is ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if(BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Get the "RSSI" to get the signal strength as integer,
                // but should be displayed in "dBm" units

                //If your current device is connected to the device with that
                // mac address.
                BluetoothDevice currentlyConnectedDevice = mConnection.getConnectedDevice();

                // When nothing is connected the result is skipped. A logged RSSI of
                // Short.MIN_VALUE means the broadcast carried no reading.
                if(currentlyConnectedDevice != null && device.getAddress().equals(currentlyConnectedDevice.getAddress())){
                    //Get the RSSI
                    int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    ALog.v("Bluetooth device RSSI: " + rssi + " for device: " + device.getName() + " with address: " + device.getAddress());
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // The thread must be started before getLooper is called, because the handler below is
        // bound to its looper and detectors created in onStartCommand post to it.
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());

        DumpsysBatteryStatsHelper.getInstance().open(getBaseContext(), BuildConfig.LOG_BATTERY_STATS);
        DefaultExceptionHandler.getInstance().setContentResolver(getContentResolver());
        BluetoothStatus.resetBluetoothStatus(getContentResolver());

        ALog.d("BluetoothService onCreate: called");
        bluetoothStatusHandler = new BluetoothStatusHandler(this, this.getApplicationContext());
        BluetoothProfileManager.getInstance().initialize(getApplicationContext(), getContentResolver(), bluetoothStatusHandler);
        PowerState.getInstance().initialize(new Handler(getMainLooper()), this.getApplicationContext());
        BleDeferredServer.getInstance().initialize(getApplicationContext());
        StartGattAdvertising.getInstance().initialize(getApplicationContext(), getContentResolver());
        mRequestsObserver = new RequestDatabaseContentObserver(this, new Handler(getMainLooper()));
        // Passing true for notifyForDescendants makes the observer fire for changes to any URI
        // under the requests URI, not only the exact one.
        this.getContentResolver().registerContentObserver(RequestsContract.Requests.CONTENT_URI, true, mRequestsObserver);

        //initialize the Json pack
        Message.jsonPack.initializeJsonPack(getAssets());
    }


    @Override
    public void connectionChanged(int connectionState) {
        // On state 0 any partial frame is dropped, so leftover bytes cannot be prepended to data
        // that arrives after the connection changes again.
        if(connectionState == 0) {
            currentBytes = new byte[]{};
        }
    }

    /**
     * Builds a RESET_BLUETOOTH watch-settings action addressed to the watch and hands it to
     * RequestManager's queue instead of acting on it here.
     */
    private void resetBluetooth(){
        Message message = new MessageBuilder()
                .setDestination("watch")
                .setPayload(WatchSettingsActionBuilder.aWatchSettingsAction()
                        .setTitle("Reset")
                        .setDestination("watch")
                        .setAction(WatchSettingsAction.Action.RESET_BLUETOOTH)
                        .build())
                .build();
        com.galteria.server.RequestManager.enqueueRequest(getBaseContext(), message);
    }

    /**
     * Injects a locally built message into the event manager as if it came from the watch. It
     * creates or updates a non-urgent stream item telling the user to unpair, with a Reset action
     * carrying the same RESET_BLUETOOTH request as resetBluetooth. The fixed notification id with
     * CREATE_OR_UPDATE targets the same item on each call. Requires eventManager, which
     * onStartCommand creates.
     */
    public void postResetBluetoothMessage(){
        eventManager.messageReceived(new MessageBuilder()
                .setAction(Message.Action.CREATE_OR_UPDATE)
                .setDestination("phone")
                .setSource("watch")
                .setPayload(
                        new StreamItemBuilder()
                                .setOverviewTopText("Connection Problem")
                                .setOverviewBottomText("Unpair and reset your connection on the phone.")
                                .setDetailTitle("Connection Problem")
                                .setDetailText("Unpair and reset your connection on the phone.")
                                .setDateCreated(new Date())
                                .setUrgency(StreamItem.Urgency.NotUrgent)
                                .setDisplayType(StreamItem.DisplayType.LAUNCH_OVERVIEW)
                                .setNotificationId("com.galteria.bluetooth.connection_problem")
                                .setVibrationType(StreamItem.VibrationType.ONCE)
                                .setNotificationCategory(NotificationFilters.Category.OTHER)
                                .setStreamType(StreamItem.StreamType.LATER)
                                .addActionToActionList(new MessageBuilder()
                                        .setDestination("watch")
                                        .setPayload(WatchSettingsActionBuilder.aWatchSettingsAction()
                                                .setTitle("Reset")
                                                .setDestination("watch")
                                                .setAction(WatchSettingsAction.Action.RESET_BLUETOOTH)
                                                .build())
                                        .build())
                                .build())
                .build());
    }

    /**
     * Starts a fresh pairing flow. Once that flow yields a bonded device, it records the device in
     * BluetoothStatus and pipes the address into the profile manager's promise. An existing flow
     * is only logged and then replaced, so cancelBluetoothStack is expected to run before a
     * restart.
     */
    private void startBluetoothStack(){
        if(pairBluetooth3 != null){
            ALog.e("BAD, PAIRBLUETOOTH3 IS NOT NULL");
        }
        pairBluetooth3 = new PairBluetooth3();
        pairBluetooth3.initialize(getApplicationContext(), getContentResolver());
        // The done callback stores the pairing state before the pipe registered after it starts
        // profile setup for the same address, because jdeferred runs callbacks in registration
        // order.
        pairBluetooth3.promise(null).done(new DoneCallback<BluetoothDevice>() {
            @Override
            public void onDone(BluetoothDevice result) {
                ALog.d("Pairing: Finished pairing device: " + result.getAddress());
                BluetoothStatus status = BluetoothStatus.bluetoothStatus(getContentResolver());
                status.setIsPaired(true);
                status.setConnectedDeviceName(result.getName());
                status.setConnectionAddress(result.getAddress());
                status.save(getContentResolver());
            }
        }).then(new DonePipe<BluetoothDevice, Void, PromiseException, BluetoothProfileManager.BluetoothProfileManagerStatus>() {
            @Override
            public Promise<Void, PromiseException, BluetoothProfileManager.BluetoothProfileManagerStatus> pipeDone(BluetoothDevice result) {
                return BluetoothProfileManager.getInstance().promise(result.getAddress());
            }
        }).progress(new ProgressCallback<BluetoothProfileManager.BluetoothProfileManagerStatus>() {
            @Override
            public void onProgress(BluetoothProfileManager.BluetoothProfileManagerStatus progress) {
                ALog.d("Progress callback on bluetoothprofilemanager");
            }
        }).fail(new FailCallback<PromiseException>() {
            @Override
            public void onFail(PromiseException result) {
                // This fail is attached after the pipe, so it gets rejections from the pairing
                // promise as well as the profile manager; it only logs them and nothing restarts
                // the flow from here.
                ALog.e("Fail callback on bluetoothprofilemanager");
            }
        }).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                ALog.d("Done callback called on BluetoothProfileManager");
            }
        });
    }

    /**
     * Cancels the pairing flow and clears the field, so the next startBluetoothStack begins
     * without the leftover-flow error log. It then cancels the profile manager's work.
     */
    private void cancelBluetoothStack(){
        if(pairBluetooth3 != null){
            pairBluetooth3.cancel();
            pairBluetooth3 = null;
        }
        BluetoothProfileManager.getInstance().cancel();
    }

    /**
     * Power-cycles the adapter. On success it names the adapter, starts the stack and pipes into a
     * PowerState listener, whose promise reports adapter on/off states as progress for as long as
     * monitoring lasts.
     */
    private void startMonitoringBluetooth(){
        ALog.d("startMonitoring Bluetooth Called");
        PowerCycle.powerCycleBluetooth(getApplicationContext())
                .fail(new FailCallback<BleDeferredPowerState.AdapterErrors>() {
                    @Override
                    public void onFail(BleDeferredPowerState.AdapterErrors result) {
                        ALog.e("BluetoothService, failed to turn on bluetooth. Bad.");
                    }
                })
                .done(new DoneCallback<BleDeferredPowerState.AdapterPowerState>() {
                    @Override
                    public void onDone(BleDeferredPowerState.AdapterPowerState result) {
                        ALog.d("Successfully started bluetooth");

                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        ALog.d("localdevicename : "+ bluetoothAdapter.getName() + " localdeviceAddress : " + bluetoothAdapter.getAddress());
                        // Keeps the last five characters of the address, that is, the final two
                        // octets and the colon between them, so units end up with different names.
                        String lastFourMacAddress = bluetoothAdapter.getAddress().substring(bluetoothAdapter.getAddress().length() - 5);
                        bluetoothAdapter.setName("Olio Model One " + lastFourMacAddress);
                        ALog.d("localdevicename : "+ bluetoothAdapter.getName() + " localdeviceAddress : " + bluetoothAdapter.getAddress());
                        // The stack starts here after renaming rather than on the first ADAPTER_ON
                        // progress event, which the progress callback below ignores.
                        startBluetoothStack();
                    }
                }).then(new DonePipe<BleDeferredPowerState.AdapterPowerState, Void, BleDeferredPowerState.AdapterErrors, BleDeferredPowerState.AdapterPowerState>() {
                    //can't die... if this goes away we're in trouble.
                    @Override
                    public Promise<Void, BleDeferredPowerState.AdapterErrors, BleDeferredPowerState.AdapterPowerState> pipeDone(BleDeferredPowerState.AdapterPowerState result) {
                        ALog.d("Registering power state monitor");
                        // Either this promise's rejection or a power-cycle rejection passes
                        // through the pipe to the fail and always callbacks below.
                        return PowerState.getInstance().registerListener(BluetoothService.this);
                    }
                })
                .progress(new ProgressCallback<BleDeferredPowerState.AdapterPowerState>() {
                    // Starts as ADAPTER_ON because the done callback above has just started the
                    // stack, so a first ADAPTER_ON only gives a warning. Only an OFF to ON
                    // transition restarts the stack.
                    BleDeferredPowerState.AdapterPowerState oldPowerState = BleDeferredPowerState.AdapterPowerState.ADAPTER_ON;
                    @Override
                    public void onProgress(BleDeferredPowerState.AdapterPowerState progress) {
                        switch(progress){
                            case ADAPTER_OFF:
                                // Repeated ADAPTER_OFF events cancel only once; for example OFF,
                                // OFF, ON cancels once and then starts once.
                                if(oldPowerState != BleDeferredPowerState.AdapterPowerState.ADAPTER_OFF){
                                    oldPowerState = BleDeferredPowerState.AdapterPowerState.ADAPTER_OFF;
                                    ALog.d("BluetoothService: Adapter off");
                                    cancelBluetoothStack();
                                }
                                break;
                            case ADAPTER_ON:
                                if(oldPowerState == BleDeferredPowerState.AdapterPowerState.ADAPTER_ON) {
                                    ALog.w("Received ADAPTER_ON, but adapter was already on.");
                                }
                                else{
                                    oldPowerState = BleDeferredPowerState.AdapterPowerState.ADAPTER_ON;
                                    ALog.d("Adapter turn on");
                                    startBluetoothStack();
                                }
                                break;
                        }
                    }
                })
                .fail(new FailCallback<BleDeferredPowerState.AdapterErrors>() {
                    @Override
                    public void onFail(BleDeferredPowerState.AdapterErrors result) {
                        ALog.d("Failure monitoring Bluetooth power state. This can happen if this is run twice...", result);
                    }
                })
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        ALog.e("BleDeferredPowerState should never be resolved");
                        return;
                    }
                }).always(new AlwaysCallback<Void, BleDeferredPowerState.AdapterErrors>() {
            @Override
            public void onAlways(Promise.State state, Void resolved, BleDeferredPowerState.AdapterErrors rejected) {
                ALog.d("Always callback when monitoring bluetooth. Restarting monitoring");
                // Only TOGGLE_FAILED triggers a retry, and any other rejection or a resolution
                // leaves monitoring stopped. The retry reruns the whole sequence, power cycle
                // included.
                if( rejected == BleDeferredPowerState.AdapterErrors.TOGGLE_FAILED){
                    ALog.d("Timeout error, restart monitoring");
                    //re-run
                    Handler handler = new Handler(getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startMonitoringBluetooth();
                        }
                    }, 1000);
                    //run on main 1 second from now
                }
            }
        });
    }


    /**
     * Returns START_STICKY so the system recreates the service after killing it. isStarted belongs
     * to the instance, so a recreated service sets everything up again.
     */
    public int onStartCommand(Intent intent, int flags, int startId){
        ALog.d("Bluetooth Service Started");
        if (!isStarted){
            isStarted = true;
            if(eventManager == null) {
                //register eventmanager
                eventManager = new EventManager(this);
                eventManager.register();
            }
            RequestManager.getInstance().initializeRequestManager(getContentResolver(), getBaseContext());
            Handler mainHandler = new Handler(BluetoothService.this.getMainLooper());
            ALog.d("Detectorlist set to release");
            List<ManagedDetector> detectorList;

            // BluetoothRadioDetector gets the main-thread handler while the analytics detectors
            // share mBackgroundHandler, so their posted work runs one at a time on the single
            // background thread.
            detectorList = Arrays.asList(
                    new BluetoothRadioDetector(mainHandler, this, getContentResolver()),
                    new ForgotPhoneDetector(eventManager),
                    new DeviceStatusDetector(this),
                    new UnitSecurityDetector(this),
                    new WatchUiDetector(this),
                    new WatchSyncConnectionMonitor(this),
                    new BatteryStatus(this, mBackgroundHandler),
                    new com.galteria.detector.analytics.BluetoothConnection(this),
                    new SendLogsDetector(this, mBackgroundHandler),
                    new OlioTimeRequester(this),
                    new UnresponsiveWatchDetector(mBackgroundHandler, this),
                    new FirmwareRebootDetector(mBackgroundHandler, this)
            );
            detectorManager = new DetectorManager(detectorList, this, BluetoothNotificationObserver.Platform.WATCH);
            detectorManager.register();
            // Monitoring starts last, after the event manager and detectors exist, so frames
            // parsed in readBytes find the event manager already registered.
            startMonitoringBluetooth();
        }
        return START_STICKY;
    }

    /**
     * Writes the classic and BLE paired flags together; when unpairing it also clears the stored
     * pairing progress.
     */
    public void setPaired(boolean paired){
        ALog.d("setPaired is: " + paired);
        BluetoothStatus status = BluetoothStatus.bluetoothStatus(getContentResolver());
        status.setIsPaired(paired);
        status.setIsBLEPaired(paired);
        status.save(getContentResolver());
        if(!paired){
            PairingProgress.resetStatus(getContentResolver());
        }
    }

    @Override
    public void wroteBytes(byte[] bytes) {
    }

    /**
     * Appends incoming bytes and extracts as many complete frames as the buffer holds. A frame is
     * a header of MESSAGE_PREQUEL_SIZE bytes that starts with a version byte of 2 and a four-byte
     * big-endian payload length, followed by the serialized Message. A partial frame stays in
     * currentBytes until later calls complete it. The loop repeats only after a frame was consumed
     * and more than a header's worth of bytes remains.
     */
    @Override
    public void readBytes(byte[] bytes) {
        currentBytes = Utilities.concatenateArrays(currentBytes, bytes);

        boolean isCapacitySufficient;
        do { //processing the current queue of stuctured data.
            ALog.v("assume capacity is NOT sufficient");
            isCapacitySufficient = false;

            if (currentBytes.length < MessageConstants.MESSAGE_PREQUEL_SIZE.intValue()) {
                break; //wait for the rest of the header to arrive.
            }
            ByteBuffer currentBytesBuffer = ByteBuffer.wrap(currentBytes);
            int messageVersion = currentBytesBuffer.get();
            if (messageVersion == 2) {
                //read int of length of payload
                int messageLength = currentBytesBuffer.getInt();
                ALog.v("messageLength = %d .... currentBytesBuffer.length = %d", messageLength, currentBytesBuffer.capacity());
                //if there is enough capacity, tell the listener and clear the bytes.
                if (currentBytesBuffer.capacity() - MessageConstants.MESSAGE_PREQUEL_SIZE.intValue() >= messageLength) {
                    isCapacitySufficient = true;
                    ALog.v("buffer capacity sufficient");
                    //get bytes
                    byte[] objectBytes = ByteBuffer.allocate(messageLength).array();
                    currentBytesBuffer.get(objectBytes);

                    Message message = (Message)Utilities.decode(objectBytes);

                    //get remaining bytes out of the buffer.
                    currentBytes = ByteBuffer.allocate(currentBytesBuffer.capacity() - currentBytesBuffer.position()).array();
                    currentBytesBuffer.get(currentBytes);
                    ALog.v("There's %d leftover bytes in the buffer", currentBytes.length);

                    //message shouldn't be null, but in case it is, we don't want to process
                    if (message != null) {
                        //send message to housing facility.
                        message.setDestination("watch");
                        ALog.v("processing current message");
                        eventManager.messageReceived(message);
                    }
                }
                //if there isn't enough capacity, loop will break and next bytes will revoke this again.
            }
            else{
                // An unknown version discards the whole buffer, including any frames behind it,
                // because without a known format no frame boundary can be found; the empty buffer
                // also ends the loop.
                currentBytes = new byte[]{};
                ALog.e("Current message's version(%s) doesn't match the received version(%s)", Integer.valueOf(2), Integer.valueOf(messageVersion));
            }
        } while(currentBytes.length > MessageConstants.MESSAGE_PREQUEL_SIZE.intValue() && isCapacitySufficient);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DumpsysBatteryStatsHelper.getInstance().close();

        if (mRequestsObserver != null) {
            getContentResolver().unregisterContentObserver(mRequestsObserver);
            mRequestsObserver = null;
        }

        if (mConnection != null) {
            mConnection.stop();
            mConnection = null;
        }

        if (mBondingBroadcastReceiver != null) {
            unregisterReceiver(mBondingBroadcastReceiver);
        }
        if (mBondingStateBR != null) {
            unregisterReceiver(mBondingStateBR);
        }
        if(bluetoothPowerStateDetector != null){
            bluetoothPowerStateDetector.unregister();
        }
        eventManager.unregister();
        detectorManager.unregister();

        if(pairBluetooth3 != null){
            pairBluetooth3.cancel();
        }

        BluetoothProfileManager.getInstance().uninitialize();
        StartGattAdvertising.getInstance().uninitialize();

        //cleanup work thread.
        if (mBackgroundThread != null) {
            // quitSafely lets messages already due in the background queue finish before the
            // looper stops. The handler is dropped along with the thread.
            mBackgroundThread.quitSafely();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
        RequestManager.getInstance().destroyRequestManager();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a start-only service: bindService callers get no binder.
        ALog.v("Cards OS Bound");
        return null;
    }

    @Override
    public void messageReceived(Message message) {
        // Decoded messages from the connection layer go straight to the same event manager that
        // receives frames parsed in readBytes.
        eventManager.messageReceived(message);
    }
}
