/*
 * Runs an on-device Bluetooth reconnection test when a DUMP-protected broadcast asks for it. It
 * records the verdict both in the logs and in a status file on external storage. register() sets
 * up the broadcast receiver, the status loader and the wake lock. A start broadcast is accepted
 * only once pairing progress reports the paired status, and it calls runTest, which chains a
 * Bluetooth power cycle, a 20-second wait, a connection check, a wait of the requested length, a
 * second check and a ping-pong round trip with the phone. Three boolean fields collect each
 * stage's outcome, and the final callback turns them into a result line and a succeeded or failed
 * status before stopTest clears state for the next run.
 */
package com.galteria.detector.test;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.galteria.bluetooth.ble.promise.BleDeferredPowerState;
import com.galteria.bluetooth.ble.promise.power.PowerCycle;
import com.galteria.communication.messages.unit.WatchProfile;
import com.galteria.data.object.bluetooth_status.BluetoothNotificationObserver;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.bluetooth_status.BluetoothStatusLoader;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.data.object.test.PingPong;
import com.galteria.olios.detector.ManagedDetector;
import com.galteria.state.CurrentDevice;
import com.galteria.util.ALog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * Acts as a managed detector with no periodic work: its update hooks are empty or return null or
 * false, so it reacts only to its two broadcasts.
 */
public class BluetoothTest implements ManagedDetector {
    public static final String START_BLUETOOTH_TEST_INTENT_FILTER = "com.galteria.bluetooth_test_event.start";
    public static final String STOP_BLUETOOTH_TEST_INTENT_FILTER = "com.galteria.bluetooth_test_event.stop";
    /**
     * Long extra on the start intent giving, in milliseconds, how long the second wait lasts; for
     * example 60000 makes the test check the link again one minute after the first check.
     */
    public static final String SLEEP_TIME_EXTRA = "sleep_time";
    /**
     * 1000 * 60 * 10 = 600000 ms, ten minutes, used when the start intent carries no sleep_time
     * extra.
     */
    public static final long DEFAULT_SLEEP_TIME = 1000 * 60 * 10;
    /**
     * RESULT_TAG receives only the single comma-separated summary line per run; VERBOSE_TAG gets
     * the step-by-step log.
     */
    public static final String RESULT_TAG = "BluetoothTestResult";
    public static final String VERBOSE_TAG = "BluetoothTestVerbose";
    /**
     * Resolved once at class load from the external storage root; setStatus writes into this
     * folder but never creates it, so a missing folder makes each status write fail with an
     * IOException that is only logged.
     */
    public static final String STATUS_FOLDER =
            Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                    + "olio" + File.separator + "bt-test" + File.separator;
    public static final String TEST_STATUS_PROPERTY_FILE_NAME = "bluetooth-status.txt";
    /**
     * The three values written to the status file: running while a test is in progress, then one
     * of the other two once the final callback ends.
     */
    public static final String TEST_RUNNING = "running";
    public static final String TEST_SUCCEEDED = "succeeded";
    public static final String TEST_FAILED = "failed";
    /**
     * Fixed wait after the power cycle before the first connection check; the second wait uses
     * sleepTime instead.
     */
    final static long CONNECTION_SLEEP_TIME = 1000 * 20; // 20 sec
    /**
     * Time allowed for the phone's ping-pong reply before that stage is rejected and counted as
     * FAIL.
     */
    final static long PING_PONG_TIME_OUT = 1000 * 30; // 30 sec
    /**
     * Per-run stage objects, created in runTest and cancelled and nulled in stopTest, so between
     * runs they are null.
     */
    PowerCycle powerCyclePromise;
    SleepPromise firstSleepPromise;
    SleepPromise secondSleepPromise;
    PingPongResponse pingPongResponsePromise;
    private PowerManager.WakeLock screenOnWakeLock;
    private Context context;
    private ContentResolver contentResolver;
    BluetoothStatusLoader bluetoothStatusLoader;
    BluetoothStatusListener bluetoothStatusListener;
    TestCaseRunnerBroadcastReceiver testCaseBroadcastReceiver;
    private long sleepTime = DEFAULT_SLEEP_TIME;
    /**
     * Stage outcomes set by the chain's done callbacks and read by the final always callback;
     * stopTest resets them, so a run that fails early reports FAIL for every stage it never
     * reached.
     */
    private boolean connectedAfterRestart = false;
    private boolean connectedAfterSleep = false;
    private boolean pingPongResponseReceived = false;
    /**
     * Guard against overlapping runs: set at the start of runTest and cleared only at the end of
     * stopTest.
     */
    boolean isRunning = false;

    public BluetoothTest(final Context context, final ContentResolver contentResolver) {
        this.context = context;
        this.contentResolver = contentResolver;
    }

    @Override
    public void update() {

    }

    @Override
    public Long updateFrequency() {
        return null;
    }

    @Override public boolean updateOnReconnect() {
        return false;
    }

    @Override
    public boolean shouldUpdate() {
        return false;
    }

    @Override
    public void register() {
        ALog.vTag(VERBOSE_TAG, "BluetoothTest: registered successfully");
        // One receiver handles both actions; onReceive tells them apart by the intent action.
        IntentFilter filter = new IntentFilter(START_BLUETOOTH_TEST_INTENT_FILTER);
        filter.addAction(STOP_BLUETOOTH_TEST_INTENT_FILTER);
        testCaseBroadcastReceiver = new TestCaseRunnerBroadcastReceiver();
        // Only a sender holding DUMP (the shell, the system) may start or stop a test.
        context.registerReceiver(testCaseBroadcastReceiver, filter, Manifest.permission.DUMP, null);
        // Must exist before any start broadcast is handled, since runTest and stopTest use the
        // loader and stopTest uses the wake lock.
        bluetoothStatusLoader = new BluetoothStatusLoader(context);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP makes acquiring this lock turn the screen on, which stopTest does
        // briefly when a run ends.
        screenOnWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "com.galteria.blueoothTestWakeLock");
    }

    @Override
    public void unregister() {
        ALog.vTag(VERBOSE_TAG, "BluetoothTest: unregistered successfully");
        context.unregisterReceiver(testCaseBroadcastReceiver);
        testCaseBroadcastReceiver = null;
    }

    @Override
    public void onDisconnect() {

    }

    /**
     * Replaces the whole status file (append mode off) with the given word, so readers see only
     * the latest state; write and close errors are logged and swallowed, leaving the test itself
     * unaffected.
     */
    private void setStatus(String status) {
        FileWriter fileWriter = null;
        try {
            fileWriter =
                    new FileWriter(new File(STATUS_FOLDER, TEST_STATUS_PROPERTY_FILE_NAME), false);
            fileWriter.write(status);
        } catch (IOException e) {
            ALog.e(VERBOSE_TAG + " Error setting status", e);
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    ALog.e(VERBOSE_TAG + " Error setting status", e);
                }
            }
        }
    }

    private void runTest(final long sleepTime) {
        // A start while a run is active is ignored, including the sleep time it carries.
        if (this.isRunning) {
            ALog.vTag(VERBOSE_TAG, "VERBOSE: Already running a test. Return.");
            return;
        } else {
            this.isRunning = true;
        }
        ALog.vTag(VERBOSE_TAG, "Setting system property: %s", TEST_RUNNING);
        setStatus(TEST_RUNNING);
        bluetoothStatusListener = new BluetoothStatusListener();
        // The listener only logs connection changes during the run; the pass/fail checks below
        // read BluetoothStatus directly instead.
        bluetoothStatusLoader.registerListener(0, this.bluetoothStatusListener);
        bluetoothStatusLoader.startLoading();
        // Every stage object is created and initialized up front, so stopTest can cancel all of
        // them whichever stage is active.
        firstSleepPromise = new SleepPromise();
        firstSleepPromise.initialize(this.context);
        secondSleepPromise = new SleepPromise();
        secondSleepPromise.initialize(this.context);

        pingPongResponsePromise = new PingPongResponse();
        pingPongResponsePromise.initialize(this.context);

        powerCyclePromise = new PowerCycle(this.context);
        powerCyclePromise.initialize(this.context);

        // In jdeferred, fail, done and always return the same promise, while then with a DonePipe
        // returns a new promise that follows the one the pipe returns. So each fail/done pair
        // below watches one stage, and a rejection passes on through later pipes that have no fail
        // filter, letting the final always callback run even after an early failure.
        powerCyclePromise.promise(null).fail(new FailCallback<BleDeferredPowerState.AdapterErrors>() {
                    @Override
                    public void onFail(BleDeferredPowerState.AdapterErrors result) {
                        ALog.vTag(VERBOSE_TAG, "VERBOSE: Power Cycle Failed");

                    }
                })
                .done(new DoneCallback<BleDeferredPowerState.AdapterPowerState>() {
                    @Override
                    public void onDone(BleDeferredPowerState.AdapterPowerState result) {
                        ALog.vTag(VERBOSE_TAG, "VERBOSE: Power Cycle Succeeded");
                    }
                })
                .then(new DonePipe<BleDeferredPowerState.AdapterPowerState, Void, Void, Void>() {
                    @Override
                    public Promise<Void, Void, Void> pipeDone(final BleDeferredPowerState.AdapterPowerState result) {
                        // Stage two: wait CONNECTION_SLEEP_TIME (20 s) on the main looper to give
                        // the link time to come back after the restart.
                        final SleepPromise.ExtraObject exObject =
                                new SleepPromise.ExtraObject(new Handler(Looper.getMainLooper()),
                                        "com.galteria.first_sleep_tag", CONNECTION_SLEEP_TIME);
                        return firstSleepPromise.promise(exObject);
                    }
                }).fail(new FailCallback<Void>() {
                    @Override
                    public void onFail(Void result) {
                        ALog.vTag(VERBOSE_TAG, "VERBOSE: Sleep failed");
                    }
                }).done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        // First check, made once the 20-second wait ends; only a connected status
                        // for the WATCH platform sets connectedAfterRestart.
                        if (BluetoothStatus.isBluetoothConnected(
                                contentResolver, BluetoothNotificationObserver.Platform.WATCH)) {
                            ALog.vTag(VERBOSE_TAG,"RESULT: SUCCESS: Bluetooth is connected after bluetooth restart");
                            connectedAfterRestart = true;
                        } else {
                            ALog.vTag(VERBOSE_TAG,"RESULT: FAILURE: Bluetooth is connected after bluetooth restart");
                        }
                    }
                }).then(new DonePipe<Void, Void, Void, Void>() {
                    @Override
                    public Promise<Void, Void, Void> pipeDone(Void result) {
                        // Stage three: wait the sleepTime given to runTest, for example the
                        // default 600000 ms.
                        final SleepPromise.ExtraObject exObject =
                                new SleepPromise.ExtraObject(new Handler(Looper.getMainLooper()),
                                        "com.galteria.first_sleep_tag", sleepTime);
                        return secondSleepPromise.promise(exObject);
                    }
                }).fail(new FailCallback<Void>() {
                    @Override
                    public void onFail(Void result) {
                        ALog.vTag(VERBOSE_TAG, "VERBOSE: Sleep failed");
                    }
                }).done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        // Second check, made after the long wait; a connected status sets
                        // connectedAfterSleep.
                        if (BluetoothStatus.isBluetoothConnected(
                                contentResolver, BluetoothNotificationObserver.Platform.WATCH)) {
                            ALog.vTag(VERBOSE_TAG,"RESULT: SUCCESS: Bluetooth is connected after %d milliseconds", sleepTime);
                            connectedAfterSleep = true;
                        } else {
                            ALog.vTag(VERBOSE_TAG,"RESULT: FAILURE: Bluetooth is connected after %d milliseconds", sleepTime);
                        }
                    }
                }).then(new DonePipe<Void, PingPong, Void, Void>() {
                    @Override public Promise<PingPong, Void, Void> pipeDone(Void result) {
                        // Stage four: send a ping to the phone and wait up to PING_PONG_TIME_OUT
                        // (30 s) for the reply.
                        final PingPongResponse.ExtraObject exObject =
                                new PingPongResponse.ExtraObject(new Handler(Looper.getMainLooper()),
                                        PING_PONG_TIME_OUT);
                        return pingPongResponsePromise.promise(exObject);
                    }
                }).done(new DoneCallback<PingPong>() {
                    @Override public void onDone(PingPong result) {
                        ALog.vTag(VERBOSE_TAG, "RESULT: SUCCESS: Received the Ping Pong Response. Sent Time: %d, Received Time: %d, ID: %s, App Version: %s, OS Version: %s, phone model: %s",
                                result.getSendTime(), result.getRecvTime(), result.getTestId(),
                                result.getAppVersion(), result.getOsVersion(), result.getPhoneModel());
                        pingPongResponseReceived = true;
                    }
                }).fail(new FailCallback<Void>() {
                    @Override public void onFail(Void result) {
                        ALog.vTag(VERBOSE_TAG, "RESULT: FAILURE: Did not receive the ping pong response");
                    }
                }).always(new AlwaysCallback<PingPong, Void>() {
                    @Override
                    public void onAlways(Promise.State state, PingPong resolved, Void rejected) {
                        // Runs on either outcome of the last promise in the chain, so a run that
                        // was rejected at any stage still produces a result line and a final
                        // status.
                        WatchProfile watchProfile = CurrentDevice.getWatchProfile();
                        // Example: both checks connected but no reply gives empty strings for app
                        // version, OS version and phone model, then PASS,PASS,FAIL, the sleep
                        // time, 0 and 0 for send and receive times, and the current time in
                        // milliseconds; the leading comma makes the line start with an empty
                        // field.
                        ALog.vTag(RESULT_TAG,
                                ",%s,%s,%s,%s,%s,%s,%s,%s,%d,%d,%d,%d",
                                watchProfile.getFirmwareName(),
                                watchProfile.getFirmwareVersion(),
                                resolved != null ? resolved.getAppVersion() : "",
                                resolved != null ? resolved.getOsVersion(): "",
                                resolved != null ? resolved.getPhoneModel(): "",
                                connectedAfterRestart ? "PASS" : "FAIL",
                                connectedAfterSleep ? "PASS" : "FAIL",
                                pingPongResponseReceived ? "PASS" : "FAIL",
                                sleepTime,
                                resolved != null ? resolved.getSendTime(): 0L,
                                resolved!= null ? resolved.getRecvTime(): 0L,
                                System.currentTimeMillis());
                        // The test succeeds only when all three stages passed.
                        if (connectedAfterRestart && connectedAfterSleep && pingPongResponseReceived) {
                            ALog.vTag(VERBOSE_TAG, "Setting result: %s", TEST_SUCCEEDED);
                            setStatus(TEST_SUCCEEDED);
                        } else {
                            ALog.vTag(VERBOSE_TAG, "Setting result: %s", TEST_FAILED);
                            setStatus(TEST_FAILED);
                        }
                        // Clears state and cancels the stage objects so the next start broadcast
                        // can run.
                        stopTest();
                    }
                });
    }

    private void stopTest() {
        ALog.vTag(VERBOSE_TAG, "stopTest called");
        // Turns the screen on bright for 10 seconds (1000 * 10 ms), after which the lock releases
        // itself.
        this.screenOnWakeLock.acquire(1000 * 10);
        this.connectedAfterRestart = false;
        this.connectedAfterSleep = false;
        this.pingPongResponseReceived = false;
        // The loader is null only if register has not run yet.
        if (this.bluetoothStatusLoader != null) {
            this.bluetoothStatusLoader.stopLoading();
            this.bluetoothStatusLoader.unregisterListener(bluetoothStatusListener);
            this.bluetoothStatusListener = null;
        }

        // Each stage is cancelled and dropped so a later run builds fresh ones; the null checks
        // let a stop broadcast arrive when no test is running.
        if (firstSleepPromise != null) {
            firstSleepPromise.cancel();
            firstSleepPromise = null;
        }
        if (secondSleepPromise != null) {
            secondSleepPromise.cancel();
            secondSleepPromise = null;
        }
        if (pingPongResponsePromise != null) {
            pingPongResponsePromise.cancel();
            pingPongResponsePromise = null;
        }
        if (powerCyclePromise != null) {
            powerCyclePromise.cancel();
            powerCyclePromise = null;
        }
        this.isRunning = false;
    }

    private class BluetoothStatusListener implements
            Loader.OnLoadCompleteListener<BluetoothStatus> {

        @Override
        public void onLoadComplete(Loader<BluetoothStatus> loader, BluetoothStatus data) {
            ALog.vTag(VERBOSE_TAG, "VERBOSE: Bluetooth Status Updated. Is bluetooth connected:  %b",
                    data.isConnected(contentResolver, BluetoothNotificationObserver.Platform.WATCH));
        }
    }


    private class TestCaseRunnerBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Stop is handled regardless of pairing state and of whether a run is active.
            if (STOP_BLUETOOTH_TEST_INTENT_FILTER.equals(intent.getAction())) {
                stopTest();
                return;
            }
            if (START_BLUETOOTH_TEST_INTENT_FILTER.equals(intent.getAction())) {
                PairingProgress pairingProgress =
                        PairingProgress.pairingProgress(contentResolver);
                // Only run once pairing has reached status 7
                if (pairingProgress.getPairingStatus() != PairingProgress.PAIRING_STATUS_PAIRED_TO_IOS_DEVICE) {
                    return;
                }
                // A missing extra falls back to DEFAULT_SLEEP_TIME, ten minutes.
                final long sleepTime = intent.getLongExtra(SLEEP_TIME_EXTRA, DEFAULT_SLEEP_TIME);
                runTest(sleepTime);
            }
        }
    }
}
