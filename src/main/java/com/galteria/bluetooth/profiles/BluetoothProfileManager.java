/*
 * Supervises the Bluetooth profile connections to a paired device, keeping them connected and
 * recovering when they fail. Every loop here walks one fixed list of three profile wrappers, in
 * one order. initialize() sets up those profiles and a recovery timer. additionalPromise() then
 * registers the screen, ACL, battery and pairing-progress listeners and subscribes to each
 * profile's connection monitor, so that screen-on, charging, RFCOMM or GATT connection, and a
 * pairing record that names the device lead to ensureConnection() for the legacy profiles. Profile
 * failures go through a capped power-cycle-then-error path. onResolve() and onReject() both call
 * unregister(), which tears down every listener registered in additionalPromise().
 */
package com.galteria.bluetooth.profiles;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.galteria.bluetooth.ble.promise.framework.PromiseException;
import com.galteria.bluetooth.ble.promise.framework.SingleActionObject;
import com.galteria.bluetooth.profiles.gatt.GattClientConnection;
import com.galteria.bluetooth.profiles.gatt.GattProfileWrapper;
import com.galteria.bluetooth.profiles.rfcomm.RfcommProfileWrapper;
import com.galteria.communication.actions.WatchSettingsAction;
import com.galteria.communication.actions.WatchSettingsActionBuilder;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.data.object.analytics.DumpsysBatteryStatsHelper;
import com.galteria.data.object.bluetooth_status.BluetoothNotificationObserver;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.server.RequestManager;
import com.galteria.util.ALog;
import com.galteria.util.RecoveryTimer;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;

/**
 * A single-action object whose promise carries no result, fails with PromiseException, and reports
 * progress as BluetoothProfileManagerStatus.
 */
public class BluetoothProfileManager extends SingleActionObject<Void, PromiseException, BluetoothProfileManager.BluetoothProfileManagerStatus, String> {

    /**
     * Created eagerly when the class loads. With the private constructor, this is the only
     * instance, and every caller shares it through getInstance().
     */
    private static BluetoothProfileManager ourInstance = new BluetoothProfileManager();

    /**
     * The order of this list sets the order in which profiles are initialized, connected,
     * cancelled and subscribed to: GATT, then RFCOMM, then HfConnection.
     */
    private static final List<BluetoothProfileConnection> BLUETOOTH_PROFILE_CONNECTIONS = Arrays.asList(GattProfileWrapper.getInstance(), RfcommProfileWrapper.getInstance(), HfConnection.getInstance());
    /**
     * Number of power-cycle requests handleUnrecoverableBluetoothProfileError() sends before it
     * gives up and shows the user an error.
     */
    private static final long MAX_NUMBER_RETRIES = 2;
    /**
     * Minimum gap in milliseconds between two battery-triggered power-cycle requests. The charging
     * receiver compares it against the static lastReset.
     */
    private static final long resetBluetoothTime = 600000;//10 minutes

    public static BluetoothProfileManager getInstance() {
        return ourInstance;
    }

    public enum ConnectionState {
        NOT_CONNECTED,
        PARTIALLY_CONNECTED,
        FULLY_CONNECTED
    }

    private BluetoothDevice currentDevice = null;
    private ContentResolver contentResolver = null;
    private String deviceAddress = null;

    /**
     * Private so that ourInstance stays the only instance.
     */
    private BluetoothProfileManager() {

    }

    /**
     * Captures isInitialized() before super.initialize() runs, because after that call it would
     * report true. This way the profile wrappers are initialized only on the first call, and later
     * calls only refresh the context, the resolver and the timer.
     */
    public void initialize(Context context, ContentResolver contentResolver, Handler mainHandler) {
        boolean isInited = isInitialized();
        super.initialize(context);
        deviceAddress = deviceAddress;
        // Stored for later use: every listener and runnable here reads PairingProgress through
        // this resolver, so it must be set before additionalPromise() runs.
        this.contentResolver = contentResolver;

        ALog.d("BluetoothConnection Initializing profiles...");
        if(!isInited) {
            for (BluetoothProfileConnection profileConnection : BLUETOOTH_PROFILE_CONNECTIONS) {
                ALog.d("BluetoothConnection Initializing bluetooth profile connection: %s", profileConnection.getClass().getSimpleName());
                profileConnection.initialize(context, contentResolver, mainHandler);
            }
        }
        // Each call builds a fresh recovery timer on the main looper and disposes the previous
        // one, so repeated initialize() calls never leave two timers running. additionalPromise()
        // and recoveryTimerRunnable rely on this field being non-null.
        if(this.recoveryTimer != null)
            this.recoveryTimer.dispose();
        this.recoveryTimer = new RecoveryTimer("BluetoothConnection BluetoothProfileManager-timer");
        this.recoveryTimer.init(context, new Handler(Looper.getMainLooper()));
    }

    @Override
    public void uninitialize() {
        // Teardown for the whole object: it unregisters the ACL receiver and disposes the timer
        // before the base class releases the context, because getContext() is needed for the
        // unregister call.
        if(this.aclListener != null)
            this.getContext().unregisterReceiver(this.aclListener);

        if(this.recoveryTimer != null)
            this.recoveryTimer.dispose();

        super.uninitialize();
    }



    @Override
    protected PromiseException calledTwiceRejection() {
        return new PromiseException("BluetoothConnection Called Twice", PromiseException.Failure.DOUBLE_REGISTER);
    }

    @Override
    protected PromiseException cancelledError() {
        return new PromiseException("BluetoothConnection Cancelled Error", PromiseException.Failure.CANCEL);
    }

    /**
     * Calls connect only on profiles that pass all three checks: not connected, auto-connect type
     * equal to connectType, and profile type equal to types. For example, (LEGACY_BLUETOOTH,
     * ON_SCREEN_ON) skips every GATT-type profile and any legacy profile set to connect on another
     * trigger. A false return from connect() is only logged; nothing here retries it.
     */
    public void ensureConnection(final BluetoothDevice device, BluetoothProfileConnection.BtConnectionType types, BluetoothProfileConnection.AutoConnectType connectType) {
        ALog.d("BluetoothConnection BluetoothProfileManager, ensureConnection called");
        for (BluetoothProfileConnection profile : BLUETOOTH_PROFILE_CONNECTIONS) {
            ALog.d("BluetoothConnection BluetoothProfileManager attempting to connect profile with parameters: profileInstance: %s isConnected: %b autoConnectType: %s profileType: %s", profile.getClass().getName(), profile.isConnected(), connectType.toString(), profile.profileType().toString());
            if (!profile.isConnected() && profile.shouldAutoConnect() == connectType && profile.profileType() == types) {
                ALog.d("BluetoothConnection ensureConnection: Calling connect for: %s", profile.getClass().getName());
                if (!profile.connect(device)) {
                    ALog.w("BluetoothConnection Could not connect BT profile: %s", profile.getClass().getSimpleName());
                }
            }
        }
    }

    /**
     * Forwards the current pairing state to every profile so each can abort its own in-flight
     * connect. The screen-off branch of the screen receiver calls this.
     */
    public void cancelConnectionAttempt(PairingProgress pairingProgress) {
        ALog.d("BluetoothConnection BluetoothProfileManager, CancelConnectCall called");
        for (BluetoothProfileConnection profile : BLUETOOTH_PROFILE_CONNECTIONS) {
            profile.cancelConnectCall(pairingProgress);
        }
    }

    /**
     * Disconnects only the profiles whose profileType() matches types, leaving the others alone.
     */
    private void disconnect(BluetoothProfileConnection.BtConnectionType types) {
        for (BluetoothProfileConnection profile : BLUETOOTH_PROFILE_CONNECTIONS) {
            if (profile.profileType() == types) {
                profile.disconnect();
            }
        }
    }

    /**
     * Wall-clock time of the last escalation. Zero means none yet, so the first failure always
     * passes the 3-second check.
     */
    private long lastRestartedTime = 0;
    /**
     * Power cycles requested since the last success or the last error message. GATT connecting
     * resets it to 0.
     */
    private int restartRetries = 0;

    /**
     * Escalates a non-cancel profile failure, rate-limited to one step per
     * MAX_TIMEOUT_FOR_RESTART. Trace: the first failure moves retries from 0 to 1 and enqueues a
     * watch power cycle. A failure within 3 s is ignored. A later failure moves retries from 1 to
     * 2 and enqueues a second cycle. The next one, with retries at 2, posts the user error,
     * broadcasts the failure intent and resets retries to 0. The absolute value lets a backward
     * clock jump still count as elapsed time.
     */
    private void handleUnrecoverableBluetoothProfileError() {
        ALog.d("BluetoothProfileManager postErrorMessageToUser called");
        //only send error message is it's been 3 seconds since the previous one.
        if (Math.abs(System.currentTimeMillis() - lastRestartedTime) > MAX_TIMEOUT_FOR_RESTART) {
            ALog.d("BluetoothProfileManager actually posting error message");
            if (restartRetries < MAX_NUMBER_RETRIES) {
                //power cycle bluetooth a limited number of times before giving up
                restartRetries++;
                lastRestartedTime = System.currentTimeMillis();
                ALog.d("BluetoothProfileManager posting restart runnable");

                // Sends the watch a settings action asking it to power-cycle Bluetooth. Delivery
                // goes through RequestManager's queue, not a direct call.
                Message restartMsg = new MessageBuilder()
                        .setDestination("watch")
                        .setPayload(WatchSettingsActionBuilder.aWatchSettingsAction()
                            .setDestination("watch")
                            .setAction(WatchSettingsAction.Action.POWER_CYCLE_BLUETOOTH)
                            .build())
                        .build();

                RequestManager.enqueueRequest(getContext(), restartMsg);
            } else if (restartRetries >= MAX_NUMBER_RETRIES) {
                //if the profile has restarted, but still has failed, show the error message
                GattClientConnection.postErrorMessageToUser(getContext());
                // Resetting the counter here starts a new cycle of up to MAX_NUMBER_RETRIES power
                // cycles for later failures. Stamping the time keeps the next failure from
                // re-posting the error within 3 s.
                restartRetries = 0;
                lastRestartedTime = System.currentTimeMillis();
                // Broadcasts a GATT client failure action so that other components can react to
                // the final failure.
                getContext().sendBroadcast(new Intent("com.galteria.GattClientConnection.failure"));
            }
        }
    }

    /**
     * Three seconds in milliseconds. A failure that arrives within this window of the last
     * escalation is dropped entirely.
     */
    private static final long MAX_TIMEOUT_FOR_RESTART = TimeUnit.SECONDS.toMillis(3);

    private BroadcastReceiver screenStateReceiver;
    private ContentObserver pairingProgressObserver;
    private RecoveryTimer recoveryTimer;

    /**
     * Keeps retrying the legacy connection every 10 s while pairing status is exactly
     * ADVERTISING_GATT_WAITING_BL2_MESSAGE. Any other status cancels the timer. If no paired
     * address is stored yet, the run neither connects nor reschedules, so the retries stop until
     * something restarts the timer.
     */
    Runnable recoveryTimerRunnable = new Runnable() {
        @Override
        public void run() {
            ALog.d("BluetoothConnection BluetoothProfileManager recoveryTimerRunnable");
            PairingProgress pairingProgress = PairingProgress.pairingProgress(contentResolver);
            if(pairingProgress.getPairingStatus() != PairingProgress.PAIRING_STATUS_ADVERTISING_GATT_WAITING_BL2_MESSAGE) {
                recoveryTimer.cancel();
                return;
            }

            if(pairingProgress.getPairedDeviceAddress() != null) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(pairingProgress.getPairedDeviceAddress());
                BluetoothProfileManager.getInstance().ensureConnection(bluetoothDevice, BluetoothProfileConnection.BtConnectionType.LEGACY_BLUETOOTH, BluetoothProfileConnection.AutoConnectType.ON_SCREEN_ON);
                // Rescheduling with the same runnable makes the 10-second loop continue only while
                // the status and address checks keep passing.
                recoveryTimer.startOrRestart(10 * 1000, recoveryTimerRunnable);
            }
        }
    };

    @Override
    protected void additionalPromise(Deferred<Void, PromiseException, BluetoothProfileManagerStatus> deferred, Promise<Void, PromiseException, BluetoothProfileManagerStatus> promise, String value) {
        ALog.d("BluetoothConnection BluetoothConnectionStatus: Starting BluetoothProfileManager");
        // When the screen turns on, attempts the legacy profiles set for ON_SCREEN_ON, if a paired
        // address is stored. When it turns off, cancels any in-flight connect attempts.
        this.screenStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                final PairingProgress pairingProgress = PairingProgress.pairingProgress(contentResolver);
                ALog.d("received an action: %s", intent.getAction());
                if(Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    ALog.d("Screen or bluetooth Radio on, attempt connections");
                    if(pairingProgress.getPairedDeviceAddress() != null) {
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(pairingProgress.getPairedDeviceAddress());
                        BluetoothProfileManager.this.ensureConnection(bluetoothDevice, BluetoothProfileConnection.BtConnectionType.LEGACY_BLUETOOTH, BluetoothProfileConnection.AutoConnectType.ON_SCREEN_ON);
                    }
                } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    ALog.d("Screen off, cancel RFComm connection");
                    BluetoothProfileManager.this.cancelConnectionAttempt(pairingProgress);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        this.getContext().registerReceiver(screenStateReceiver, filter);

        //register the receiver
        ALog.d("BluetoothConnection Registering ACL listener");
        // The ACL receiver only logs link changes. It is kept in a field so that both unregister()
        // and uninitialize() can remove it.
        this.aclListener = new AclListener();
        IntentFilter addFilter = new IntentFilter();
        addFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        addFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        this.getContext().registerReceiver(this.aclListener, addFilter);

        // Subscribes to each profile's long-lived connection monitor. A branch is chosen by
        // concrete type: RFCOMM and GATT connections both trigger a legacy ensureConnection, and
        // every other profile (HfConnection in the list) only logs connect and disconnect events.
        for (final BluetoothProfileConnection btProfile : BLUETOOTH_PROFILE_CONNECTIONS) {
            if (btProfile instanceof RfcommProfileWrapper) {
                btProfile.monitorConnection()
                        .fail(new FailCallback<PromiseException>() {
                            @Override
                            public void onFail(PromiseException failure) {
                                // DOUBLE_REGISTER and CANCEL come from the monitor being started
                                // twice or cancelled, including by this class's own unregister()
                                // or pairing observer, so they must not count toward a power
                                // cycle.
                                if (failure.failure == PromiseException.Failure.DOUBLE_REGISTER  || failure.failure == PromiseException.Failure.CANCEL) {
                                    ALog.d("BluetoothConnection Double register or cancelled connection");
                                } else {
                                    ALog.e("BluetoothConnection BluetoothProfileManager: ERROR: We should potentially restart bluetooth here as there was an unrecoverable error");
                                    handleUnrecoverableBluetoothProfileError();
                                }
                            }
                        }).progress(new ProgressCallback<BluetoothProfileConnectionStatus>() {
                    @Override
                    public void onProgress(BluetoothProfileConnectionStatus progress) {
                        // Once RFCOMM is up, it brings up the legacy profiles set to
                        // ON_APP_BLUETOOTH_CONNECT against the paired address. Without a stored
                        // address, no device can be resolved and the call is skipped.
                        if (progress.status == BluetoothProfile.STATE_CONNECTED) {
                            ALog.d("BluetoothConnection: RFComm is connected, Calling ensure connection ");
                            String pairedAddress = PairingProgress.pairingProgress(contentResolver).getPairedDeviceAddress();
                            BluetoothDevice device = pairedAddress != null ? BluetoothAdapter.getDefaultAdapter().getRemoteDevice(pairedAddress) : null;
                            if(device != null)
                                BluetoothProfileManager.this.ensureConnection(device, BluetoothProfileConnection.BtConnectionType.LEGACY_BLUETOOTH, BluetoothProfileConnection.AutoConnectType.ON_APP_BLUETOOTH_CONNECT);
                            else
                                ALog.d("BluetoothConnection Didn't call ensure connection. BluetoothDevice is null");
                        }
                    }
                }).done(new DoneCallback<Void>() {
                    // The monitors are expected to emit only progress and failures. A resolved
                    // monitor means no further connection events will come, so it is logged as an
                    // error.
                    @Override
                    public void onDone(Void result) {
                        ALog.e("BluetoothConnection BluetoothProfileManager Should never be done. Investigate.");
                    }
                });
            } else if (btProfile instanceof GattProfileWrapper) {
                btProfile.monitorConnection()
                        .fail(new FailCallback<PromiseException>() {
                            @Override
                            public void onFail(PromiseException failure) {
                                if (failure.failure == PromiseException.Failure.DOUBLE_REGISTER  || failure.failure == PromiseException.Failure.CANCEL) {
                                    ALog.d("BluetoothConnection Double register or cancelled connection");
                                } else {
                                    ALog.e("BluetoothConnection BluetoothProfileManager: ERROR: We should potentially restart bluetooth here as there was an unrecoverable error");
                                    handleUnrecoverableBluetoothProfileError();
                                }
                            }
                        }).progress(new ProgressCallback<BluetoothProfileConnectionStatus>() {
                    @Override
                    public void onProgress(BluetoothProfileConnectionStatus progress) {
                        // A GATT connection is the only event that clears the escalation state.
                        // After it, the next failure again starts with a power cycle, not the user
                        // error.
                        if (progress.status == BluetoothProfile.STATE_CONNECTED) {
                            //we've successfully connected, reset the retries and the last restarted time.
                            lastRestartedTime = 0;
                            restartRetries = 0;
                            String pairedAddress = PairingProgress.pairingProgress(contentResolver).getPairedDeviceAddress();
                            BluetoothDevice device = pairedAddress != null ? BluetoothAdapter.getDefaultAdapter().getRemoteDevice(pairedAddress) : null;
                            if (device != null)
                                BluetoothProfileManager.this.ensureConnection(device, BluetoothProfileConnection.BtConnectionType.LEGACY_BLUETOOTH, BluetoothProfileConnection.AutoConnectType.ON_APP_BLUETOOTH_CONNECT);
                            else
                                ALog.d("BluetoothConnection Didn't call ensure connection. BluetoothDevice is null");
                        }
                    }
                }).done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        ALog.e("BluetoothConnection BluetoothProfileManager Should never be done. Investigate.");
                    }
                });
            } else {
                btProfile.monitorConnection()
                        .fail(new FailCallback<PromiseException>() {
                            @Override
                            public void onFail(PromiseException failure) {
                                if (failure.failure == PromiseException.Failure.DOUBLE_REGISTER  || failure.failure == PromiseException.Failure.CANCEL) {
                                    ALog.d("BluetoothConnection Double register or cancelled connection");
                                } else {
                                    ALog.e("BluetoothConnection BluetoothProfileManager: ERROR: We should potentially restart bluetooth here as there was an unrecoverable error");
                                    handleUnrecoverableBluetoothProfileError();
                                }
                            }
                        }).progress(new ProgressCallback<BluetoothProfileConnectionStatus>() {
                    @Override
                    public void onProgress(BluetoothProfileConnectionStatus progress) {
                        ALog.d("BluetoothConnection: connection update status: %d", progress.status);
                        // progress.profile may be null. The NullPointerException is caught so that
                        // a logging failure cannot propagate out of the progress callback.
                        try{
                            if(progress.status == BluetoothProfile.STATE_CONNECTED) {
                                ALog.d("BluetoothProfileManager: Profile Connected %s", progress.profile.getClass().getSimpleName());
                                // Writes a "+leg-bt-<profile>" or "-leg-bt-<profile>" marker to
                                // the battery-stats log, so legacy connect and disconnect times
                                // can be matched with power use.
                                DumpsysBatteryStatsHelper.getInstance().log("+leg-bt-%s", progress.profile.getClass().getSimpleName());
                            } else if(progress.status == BluetoothProfile.STATE_DISCONNECTED) {
                                DumpsysBatteryStatsHelper.getInstance().log("-leg-bt-%s", progress.profile.getClass().getSimpleName());
                                ALog.d("BluetoothProfileManager: Profile Disconnected %s", progress.profile.getClass().getSimpleName());
                            }
                        } catch(NullPointerException e) {
                            ALog.e("Null pointer exception thrown while logging");
                        }
                    }
                }).done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        ALog.e("BluetoothConnection BluetoothProfileManager Should never be done. Investigate.");
                    }
                });
            }
        }

        // Reacts to pairing-record changes on the main handler. Once paired to an Android device
        // it cancels the GATT monitor, and once paired to an iOS device it cancels the RFCOMM
        // monitor. This leaves only the transport that platform uses.
        pairingProgressObserver = new ContentObserver(getMainHandler()) {
            @Override
            public boolean deliverSelfNotifications() {
                // Returning false means changes this observer causes itself are not delivered back
                // to it.
                return false;
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                PairingProgress pairingProgress = PairingProgress.pairingProgress(contentResolver);
                if(pairingProgress.getPairingStatus() == PairingProgress.PAIRING_STATUS_PAIRED_TO_ANDROID_DEVICE) {
                    GattProfileWrapper.getInstance().cancel();
                } else if(pairingProgress.getPairingStatus() == PairingProgress.PAIRING_STATUS_PAIRED_TO_IOS_DEVICE) {
                    RfcommProfileWrapper.getInstance().cancel();
                }
            }
        };

        // With notifyForDescendants set to true, changes to any row URI under the pairing table
        // also reach the observer, not just changes to the table URI itself.
        contentResolver.registerContentObserver(PairingProgress.staticFactory().getRecordInstance().tableUri(), true, pairingProgressObserver);

        PairingProgress pairingProgress = PairingProgress.pairingProgress(contentResolver);
        // Uses >=, so any status at or past the waiting-for-message stage starts the timer after 4
        // s. The runnable then cancels itself on its first run unless the status is exactly that
        // stage.
        if(pairingProgress.getPairingStatus() >= PairingProgress.PAIRING_STATUS_ADVERTISING_GATT_WAITING_BL2_MESSAGE) {
            recoveryTimer.startOrRestart(4 * 1000, recoveryTimerRunnable);
        }

        // On battery updates it acts only when the status or the rounded percentage changes. For
        // example, level 45 with scale 50 gives (int)(4500f / 50) = 90. If scale is -1 because the
        // extra is missing, the percentage comes out negative but is still compared the same way.
        this.chargingStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                    int level = intent.getIntExtra("level", -1);
                    int status = intent.getIntExtra("status", -1);
                    int scale = intent.getIntExtra("scale", -1);
                    int batteryPercentage = (int)(level * 100f / scale);

                    if(oldStatus != status || batteryPercentage != oldBatteryPercentage) {
                        oldStatus = status;
                        oldBatteryPercentage = batteryPercentage;

                        // Charging and full both take the charging path here.
                        if(BatteryManager.BATTERY_STATUS_CHARGING != status && BatteryManager.BATTERY_STATUS_FULL != status) {
                            ALog.d("BluetoothConnection Battery_status_not charging: BluetoothProfileManager");
                        } else {
                            ALog.d("BluetoothConnection Battery_status_charging: BluetoothProfileManager");
                            PairingProgress pairingProgress = PairingProgress.pairingProgress(contentResolver);
                            // When paired to an Android device, charging starts another attempt at
                            // the ON_SCREEN_ON legacy profiles. When paired to an iOS device,
                            // charging can instead request a watch power cycle.
                            if(pairingProgress.getPairingStatus() == PairingProgress.PAIRING_STATUS_PAIRED_TO_ANDROID_DEVICE) {
                                if(pairingProgress.getPairedDeviceAddress() != null) {
                                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                    BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(pairingProgress.getPairedDeviceAddress());
                                    BluetoothProfileManager.getInstance().ensureConnection(bluetoothDevice, BluetoothProfileConnection.BtConnectionType.LEGACY_BLUETOOTH, BluetoothProfileConnection.AutoConnectType.ON_SCREEN_ON);
                                }
                            } else if (pairingProgress.getPairingStatus() == PairingProgress.PAIRING_STATUS_PAIRED_TO_IOS_DEVICE) {
                                // Calendar.getInstance().getTime().getTime() is epoch
                                // milliseconds, the same clock as lastReset. The absolute value
                                // means a backward clock jump also counts as elapsed time.
                                long currentTime = Calendar.getInstance().getTime().getTime();
                                // power cycle bluetooth at most once per reset interval while disconnected
                                if (!BluetoothStatus.isBluetoothConnected(getContext().getContentResolver(), BluetoothNotificationObserver.Platform.WATCH)
                                        && Math.abs(currentTime - lastReset) > resetBluetoothTime
                                        && BluetoothAdapter.getDefaultAdapter().isEnabled()) {

                                    // lastReset is static, so the 10-minute spacing is shared
                                    // across every instance and is not cleared by unregister().
                                    BluetoothProfileManager.lastReset = currentTime;

                                    Message message = new MessageBuilder()
                                            .setDestination("watch")
                                            .setPayload(
                                                    WatchSettingsActionBuilder.aWatchSettingsAction()
                                                            .setDestination("watch")
                                                            .setAction(WatchSettingsAction.Action.POWER_CYCLE_BLUETOOTH)
                                                            .build()).build();

                                    RequestManager.enqueueRequest(getContext(), message);
                                }
                            }
                        }
                    }
                }
            }
        };

        // The receiver is kept in a field so that unregister() can remove it. Its callbacks read
        // and write the oldStatus and oldBatteryPercentage fields.
        this.getContext().registerReceiver(chargingStateReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // One extra attempt 2 s after start. It connects the ON_SCREEN_ON legacy profiles only if
        // Bluetooth is enabled, the screen is on, and the device is paired to an Android device
        // with a stored address.
        this.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                boolean isScreenOn = powerManager.isScreenOn();
                boolean isBluetoothOn = BluetoothAdapter.getDefaultAdapter().isEnabled();
                PairingProgress pairingProgress = PairingProgress.pairingProgress(contentResolver);
                if(isBluetoothOn && isScreenOn && pairingProgress.getPairedDeviceAddress() != null && pairingProgress.getPairingStatus() == PairingProgress.PAIRING_STATUS_PAIRED_TO_ANDROID_DEVICE) {
                    //the device is still paired, and the screen is still on, reattempt a connection
                    ALog.d("Calling ensureConnection");
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(pairingProgress.getPairedDeviceAddress());
                    BluetoothProfileManager.getInstance().ensureConnection(bluetoothDevice, BluetoothProfileConnection.BtConnectionType.LEGACY_BLUETOOTH, BluetoothProfileConnection.AutoConnectType.ON_SCREEN_ON);
                }
            }
        }, 2000);
    }

    /**
     * Undoes everything additionalPromise() set up. Each registration is checked for null and then
     * cleared, so a second call skips it instead of unregistering the same receiver or observer
     * again, which Android rejects with an IllegalArgumentException.
     */
    private void unregister() {
        for (BluetoothProfileConnection bluetoothProfileConnection : BLUETOOTH_PROFILE_CONNECTIONS) {
            // Cancelling every profile ends their monitors. Those monitors then reject with
            // CANCEL, which the fail callbacks treat as harmless, so teardown never triggers a
            // power cycle.
            bluetoothProfileConnection.cancel();
        }

        if(this.recoveryTimer != null) {
            // Only cancelled, not disposed, so initialize() can still reuse or replace it later.
            this.recoveryTimer.cancel();
        }

        if(this.aclListener != null) {
            this.getContext().unregisterReceiver(this.aclListener);
            this.aclListener = null;
        }

        if(this.screenStateReceiver != null) {
            this.getContext().unregisterReceiver(this.screenStateReceiver);
            this.screenStateReceiver = null;
        }

        if(this.pairingProgressObserver != null) {
            this.contentResolver.unregisterContentObserver(this.pairingProgressObserver);
            this.pairingProgressObserver = null;
        }

        if(this.chargingStateReceiver != null) {
            this.getContext().unregisterReceiver(this.chargingStateReceiver);
            this.chargingStateReceiver = null;
        }
    }

    @Override
    public void cancel() {
        // Delegates to the base class. The listener teardown that the log line refers to is done
        // by onReject()/onResolve(), not directly here.
        super.cancel();

        ALog.d("BluetoothConnection BluetoothConnectionStatus: BluetoothProfileManager unregister");
    }

    @Override
    protected void onReject() {
        this.unregister();
    }

    @Override
    protected void onResolve() {
        this.unregister();
    }

    /**
     * Progress payload of this object's promise. It is a non-static inner class, so instances can
     * only be created through a BluetoothProfileManager.
     */
    public class BluetoothProfileManagerStatus {
        public ConnectionState connectionState;

        public BluetoothProfileManagerStatus(ConnectionState connectionState) {
            this.connectionState = connectionState;
        }
    }

    /**
     * Package-visible and assigned only in additionalPromise(). A null value means the ACL
     * receiver is not registered.
     */
    AclListener aclListener = null;
    private BroadcastReceiver chargingStateReceiver;

    /**
     * Last battery percentage and status acted on. The initial -1 makes the first real broadcast
     * count as a change.
     */
    int oldBatteryPercentage = -1;
    int oldStatus = -1;
    /**
     * Time of the last battery-triggered power-cycle request. Zero lets the first qualifying
     * charge event send one at once.
     */
    private static long lastReset = 0;

    /**
     * Only logs ACL link changes. It labels a device "Legacy" when its address matches the stored
     * paired address and "Ble" otherwise. If no paired address is stored, or the intent carries no
     * device, nothing past the first line is logged.
     */
    private class AclListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ALog.d("BluetoothConnection ACL CHANGE");
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    PairingProgress pairingProgress = PairingProgress.pairingProgress(contentResolver);
                    String address = pairingProgress.getPairedDeviceAddress();
                    if(address != null) {
                        if(address.equals(device.getAddress())) {
                            ALog.d("BluetoothConnection BluetoothConnectionStatus: Legacy Bluetooth ACL Connected device address: " + device.getAddress());
                        } else {
                            ALog.d("BluetoothConnection BluetoothConnectionStatus: Ble Bluetooth ACL Connected device address: " + device.getAddress());
                        }
                    }
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    ALog.d("BluetoothConnection BluetoothConnectionStatus: ACL Disconnected: " + device.getAddress());
                    PairingProgress pairingProgress = PairingProgress.pairingProgress(contentResolver);
                    String address = pairingProgress.getPairedDeviceAddress();
                    if(address != null) {
                        if(address.equals(device.getAddress())) {
                            ALog.d("BluetoothConnection BluetoothConnectionStatus: Legacy Bluetooth ACL disconnected device address: " + device.getAddress());
                        } else {
                            ALog.d("BluetoothConnection BluetoothConnectionStatus: Ble Bluetooth ACL disconnected device address: " + device.getAddress());
                        }
                    }
                }
            }
        }
    }
}
