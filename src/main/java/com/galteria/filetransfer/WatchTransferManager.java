/*
 * Runs the watch side of a chunked file download from the phone. Each download is a FileTransfer
 * record in a content provider, and resumePauseApplyUpdates decides per record whether to start,
 * pause or hand off a finished file, based on bluetooth connection, battery level, charging,
 * screen state and temperature. Observers on the transfer table, on the bluetooth status table and
 * on battery and screen broadcasts post work to mParentHandler, which re-runs that decision. Every
 * chunk request records its expected starting byte and a timeout timer in requestTimeouts.
 * receivedFileChunk accepts only a matching chunk, appends it, and either asks for the next chunk
 * or calls fileTransferComplete, which checks the MD5 and moves the temp file to the observer's
 * destination. register must run after construction because it creates the timers that later calls
 * use; unregister undoes it.
 */
package com.galteria.filetransfer;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.galteria.bluetoothancs.BuildConfig;
import com.galteria.bluetoothancs.R;
import com.galteria.communication.filetransfer.FileTransferer;
import com.galteria.communication.filetransfer.Utilities;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.messages.files.ChunkRequest;
import com.galteria.communication.messages.files.FileChunk;
import com.galteria.communication.messages.files.FileMetadata;
import com.galteria.controller.unit.FirmwareUpdater;
import com.galteria.data.object.analytics.AnalyticsLog;
import com.galteria.data.object.bluetooth_status.BluetoothNotificationObserver;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.transfer.FileTransfer;
import com.galteria.data.object.transfer.FileTransferBuilder;
import com.galteria.data.object.transfer.FileTransferObserver;
import com.galteria.server.RequestManager;
import com.galteria.state.CurrentDevice;
import com.galteria.util.ALog;
import com.galteria.util.FileHash;
import com.galteria.util.MockedPowerUtilities;
import com.galteria.util.RecoveryTimer;
import com.galteria.util.SharedUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

// Lets the watch request and receive files from the phone over bluetooth
public class WatchTransferManager extends FileTransferer {

    /**
     * Handler supplied by the caller; all work triggered by the three observers is posted here, so
     * the previous* fields and mObserverCache are touched from that handler's thread.
     */
    private final Handler mParentHandler;
    /**
     * Bound to the main looper; it is the notification handler for TransferObserver and the
     * handler passed to every RecoveryTimer's init.
     */
    private final Handler mMainHandler;
    private ContentResolver mContentResolver;
    private Context mContext;
    /**
     * File identifier to observer, filled lazily by observerForId, cleared on insert and delete
     * notifications, and cleared per identifier when a transfer completes.
     */
    HashMap<String, FileTransferObserver> mObserverCache;
    /**
     * One FileTransferRequest per file identifier with a chunk request outstanding; the entry is
     * reused across requests for that file and removed only in fileTransferComplete.
     */
    Map<String, FileTransferRequest> requestTimeouts;

    /**
     * Partial wake lock held while a chunk request is outstanding; it is made non reference
     * counted in the constructor.
     */
    PowerManager.WakeLock sendChunkWakeLock;
    private PowerManager powerManager;

    private TransferObserver mTransferObserver;
    private BluetoothConnectionObserver mConnectionObserver;
    private ChargingObserver mChargingObserver;
    boolean downloadStatusUpdated = false;

    private final static String WAKE_LOCK_TAG = "WatchTransferManager-tag";
    /**
     * 3 * 60 * 1000 = 180000 ms; both the delay before an unanswered chunk request is sent again
     * and the wake lock timeout.
     */
    private final static int REQUEST_TIMEOUT = 3 * 60 * 1000; // 3 minutes
    private final static long WAKE_TIMER_FIRE_DELAY = 60 * 1000; // 1 minute
    private final static long WAKE_LOCK_TIMEOUT = REQUEST_TIMEOUT ;
    /**
     * 5 minutes, 300000 ms, between re-checks while the battery is above 95%.
     */
    private static final long RESTART_DOWNLOADS_ABOVE_95_TIMER_DELAY = TimeUnit.MINUTES.toMillis(5);

    /**
     * Created in register, so resumePauseApplyUpdates and fileTransferComplete need register to
     * have run first.
     */
    private RecoveryTimer wakeTimer;
    private RecoveryTimer restartDownloadsAbove95Timer;

    /**
     * Re-arms itself only while shouldContinueDownload returns 0, so the one-minute loop stops at
     * the first other result until resumePauseApplyUpdates starts it again. It only re-checks; it
     * does not pause transfers itself.
     */
    private Runnable wakeTimerRestartRunnable = new Runnable() {
        @Override
        public void run() {
            ALog.d("waketimer fired from resumePauseApplyUpdates");
            if (shouldContinueDownload() == 0) {
                wakeTimer.startOrRestart(WAKE_TIMER_FIRE_DELAY, wakeTimerRestartRunnable);
            }
        }
    };

    /**
     * Re-runs the status pass and then re-arms itself unconditionally, so it keeps firing every
     * five minutes until ChargingObserver cancels it or unregister disposes the timer.
     */
    private Runnable restartDownloadsAbove95Runnable = new Runnable(){
        @Override
        public void run() {
            ALog.d("WatchTransfer: restartDownloadsAbove95Runnable");
           resumePauseApplyUpdates(false);
           restartDownloadsAbove95Timer.startOrRestart(RESTART_DOWNLOADS_ABOVE_95_TIMER_DELAY, restartDownloadsAbove95Runnable);
        }
    };

    /**
     * Last battery reading seen by ChargingObserver. The -1 starting values make the first
     * broadcast count as a change: a first reading of 80% differs from -1, so the pass runs once
     * at startup.
     */
    int previousTemperature = -1;
    int previousBatteryPercentage = -1;
    boolean previousStatus = false;

    /*
    SENDER FUNCTIONS - The watch never acts like a sender, so these functions are stubs
     */
    @Override
    protected long getFileSize(ChunkRequest request) {
        return 0;
    }

    @Override
    protected String getSender() {
        return null;
    }

    @Override
    protected void sendFileChunk(FileChunk chunk) {
    }

    @Override
    protected FileInputStream getFileInputStreamForRequest(ChunkRequest request) throws IOException {
        return null;
    }


    /**
     * Watches the BluetoothStatus table and re-runs the status pass only when the watch's
     * connected state actually flips.
     */
    private class BluetoothConnectionObserver extends ContentObserver {
        private ContentResolver contentResolver;
        /**
         * Starts false, so a first notification that finds the link connected counts as a change.
         */
        private boolean previouslyConnected = false;

        public BluetoothConnectionObserver(Handler handler, ContentResolver contentResolver) {
            super(handler);
            this.contentResolver = contentResolver;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            // The status is read two seconds after the notification, not when it arrives. Several
            // notifications in that window each post a runnable, but once the first updates
            // previouslyConnected, the later ones see no flip and do nothing.
            WatchTransferManager.this.mParentHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean currentlyConnected = BluetoothStatus.isBluetoothConnected(contentResolver,
                            BluetoothNotificationObserver.Platform.WATCH);
                    if (currentlyConnected != previouslyConnected) {
                        previouslyConnected = currentlyConnected;
                        // Forcing the status makes every observer receive progress, so a transfer
                        // whose record did not change still reports the new connection state.
                        resumePauseApplyUpdates(true);
                    }
                }
            }, TimeUnit.SECONDS.toMillis(2));
        }
    }

    /**
     * Receives both broadcasts registered in register and moves the work onto mParentHandler, so
     * comparing and storing the previous* fields happens on one thread.
     */
    private class ChargingObserver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            WatchTransferManager.this.mParentHandler.post(new Runnable() {
                @Override
                public void run() {
                    String action = intent.getAction();
                    if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                        ALog.v("WatchTransfer: Charging observer triggered");
                        int temperature;
                        int batteryPercentage;
                        boolean status;

                        // With this build flag set, MockedPowerUtilities supplies the temperature,
                        // percentage and charging state instead of the broadcast intent.
                        if (BuildConfig.FAKE_POWER_FROM_FILE){
                            MockedPowerUtilities mockPowerUtil = new MockedPowerUtilities();

                            temperature = mockPowerUtil.getTemperature();
                            batteryPercentage = mockPowerUtil.getBatteryPercentage();
                            status = mockPowerUtil.isCharging();
                        } else {
                            temperature = SharedUtils.temperature(intent);
                            batteryPercentage = SharedUtils.batteryPercentage(intent);
                            status = SharedUtils.isCharging(intent);
                        }

                        // Battery broadcasts repeat often. Only a change in charging state,
                        // percentage or temperature triggers work: a repeat broadcast with 80%,
                        // the same temperature and the same charging state does nothing.
                        if (status != previousStatus
                                || batteryPercentage != previousBatteryPercentage
                                || temperature != previousTemperature) {
                            ALog.v("WatchTransfer: Charging observer triggered and battery status is different");
                            previousStatus = status;
                            previousBatteryPercentage = batteryPercentage;
                            previousTemperature = temperature;

                            resumePauseApplyUpdates(false);

                            // Above 95% the decision rests on the screen being off instead of on
                            // charging, and no screen-on broadcast is registered, so a five-minute
                            // timer keeps re-checking. At 95% or below the charging rule applies
                            // and the timer is cancelled.
                            if (batteryPercentage > 95) {
                                restartDownloadsAbove95Timer.startOrRestart(
                                        RESTART_DOWNLOADS_ABOVE_95_TIMER_DELAY,
                                        restartDownloadsAbove95Runnable
                                );
                            } else {
                                restartDownloadsAbove95Timer.cancel();
                            }
                        }
                    } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                        ALog.v("WatchTransfer: ACTION_SCREEN_OFF triggered");
                        // Turning the screen off can make condition 1 of the checks true, so the
                        // pass runs without waiting for a battery change.
                        resumePauseApplyUpdates(false);
                    }
                }
            });
        }
    }

    // On register, set up any Observers we need to listen for changes
    public void register() {
        // Timers must exist before any observer below can fire, because the status pass uses
        // wakeTimer.
        wakeTimer = new RecoveryTimer("WatchTransferManager.wakeTimer");
        wakeTimer.init(mContext, mMainHandler);
        restartDownloadsAbove95Timer = new RecoveryTimer("WatchTransferManager.restartDownloadsAbove95");
        restartDownloadsAbove95Timer.init(mContext, mMainHandler);

        mTransferObserver = new TransferObserver(mMainHandler, mContentResolver);
        // notifyForDescendants is true, so changes to individual record URIs, which carry the
        // operation query parameter that TransferObserver reads, reach the observer.
        mContentResolver.registerContentObserver(FileTransfer.staticFactory().getRecordInstance().tableUri(), true, mTransferObserver);

        mConnectionObserver = new BluetoothConnectionObserver(new Handler(mContext.getMainLooper()), mContentResolver);
        mContentResolver.registerContentObserver(BluetoothStatus.staticFactory().getRecordInstance().tableUri(), true, mConnectionObserver);

        mChargingObserver = new ChargingObserver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state right away and triggers the first status pass.
        mContext.registerReceiver(mChargingObserver, filter);
    }

    /**
     * Builds only the handlers, maps and wake lock; observers and timers are left for register.
     */
    public WatchTransferManager(Context context, Handler parentHandler) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
        mParentHandler = parentHandler;
        mObserverCache = new HashMap<>();
        mMainHandler = new Handler(Looper.getMainLooper());
        requestTimeouts = new HashMap<>();
        powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        sendChunkWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
        // Not reference counted, so acquiring again on each chunk request only renews the timeout,
        // and one release in the pause, overshoot or completion paths drops the lock however many
        // acquires came before.
        sendChunkWakeLock.setReferenceCounted(false);
    }

    /**
     * Stops every per-file request timer and the two shared timers, then detaches the observers
     * and the receiver that register attached.
     */
    public void unregister() {
        for (FileTransferRequest timeout : requestTimeouts.values()) {
            timeout.timer.cancel();
            timeout.timer.dispose();
        }

        mContentResolver.unregisterContentObserver(mTransferObserver);
        mContentResolver.unregisterContentObserver(mConnectionObserver);
        mContext.unregisterReceiver(mChargingObserver);
        if (wakeTimer != null) {
            wakeTimer.dispose();
        }
        if (restartDownloadsAbove95Timer != null) {
            restartDownloadsAbove95Timer.dispose();
        }
    }

    /**
     * Gate for starting a transfer that is not started or paused. It matches
     * shouldContinueDownload except that charging needs more than 60% here against more than 50%
     * there, so a transfer started at 61% keeps running until the battery reaches 50%.
     */
    private int shouldResumeDownload() {
        ALog.v("WatchTransfer: shouldResumeDownload");

        boolean isConnected;
        boolean isScreenOff;
        boolean isCharging;
        boolean isBatteryAbove60;
        boolean isChargeAbove95;
        boolean isBelowTemperatureThreshold;
        Intent batteryStatus;
        int temperature;
        int batteryPercentage;
        // NOT_CHARGED is returned when the sticky battery broadcast cannot be read. Callers only
        // transfer on 0, so an unknown battery state never starts or continues a download.
        int result = FileTransfer.PAUSED_REASON_NOT_CHARGED;

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // Passing a null receiver only returns the current sticky battery intent; nothing stays
        // registered.
        batteryStatus = mContext.registerReceiver(null, filter);

        if (batteryStatus == null) {
            ALog.w("WatchTransfer: battery state unknown");
        } else {
            if (BuildConfig.FAKE_POWER_FROM_FILE){
                MockedPowerUtilities mockPowerUtil = new MockedPowerUtilities();

                temperature = mockPowerUtil.getTemperature();
                batteryPercentage = mockPowerUtil.getBatteryPercentage();
                isCharging = mockPowerUtil.isCharging();
            } else {
                temperature = SharedUtils.temperature(batteryStatus);
                batteryPercentage = SharedUtils.batteryPercentage(batteryStatus);
                isCharging = SharedUtils.isCharging(batteryStatus);
            }

            ALog.d("WatchTransfer: Battery at %d percent %s",
                    batteryPercentage, (isCharging ? " and charging" : ""));
            ALog.d("WatchTransfer: Temp = %d", temperature);

            // Checking to see if we should pause or resume based on phone connection, and battery stats
            isConnected = BluetoothStatus.isBluetoothConnected(mContentResolver, BluetoothNotificationObserver.Platform.WATCH);
            // Strictly below 50 in whatever unit SharedUtils.temperature returns; exactly 50
            // counts as too hot.
            isBelowTemperatureThreshold =  (temperature < 50);
            isScreenOff = !powerManager.isScreenOn();
            isBatteryAbove60 = (batteryPercentage > 60);
            isChargeAbove95 = (batteryPercentage > 95);
            ALog.v("WatchTransfer: isConnected = %b isBelowTemperatureThreshold = %b isScreenOff = %b isBatteryCharging = %b isBatteryAbove60 = %b isChargeAbove95 = %b",
                    isConnected, isBelowTemperatureThreshold, isScreenOff, isCharging, isBatteryAbove60, isChargeAbove95);

            // Condition 1 needs no charger: at 97%, connected, screen off and cool, the transfer
            // runs unplugged.
            if (        (isConnected &&
                            isChargeAbove95 &&
                            isScreenOff &&
                            isBelowTemperatureThreshold))
            {
                // CONDITION 1: Battery above 95% with the screen off in a low temperature
                result = FileTransfer.PAUSED_REASON_SHOULD_CONTINUE;
            } else if (
                (isConnected &&
                    isBatteryAbove60 &&
                    isBelowTemperatureThreshold &&
                    isCharging &&
                    !isChargeAbove95
                )

            ) {
                // CONDITION 2: Battery above 60% (but not above 95%) and charging in a low temperature
                result = FileTransfer.PAUSED_REASON_SHOULD_CONTINUE;

            } else {
                // The first failing check gives the reason. Connected at 70% but unplugged gives
                // NOT_ON_CHARGER; connected, charging at 55% gives LOW_CHARGE; charging at 97%,
                // cool but screen on fails both conditions and falls through to
                // ABOVE95_AND_SCREEN_ON.
                if (!isConnected) {
                    result = FileTransfer.PAUSED_REASON_NOT_CONNECTED;
                } else if (!isCharging && (!isChargeAbove95)) {
                    // Not charging
                    result = FileTransfer.PAUSED_REASON_NOT_ON_CHARGER;
                } else if (!isBatteryAbove60) {
                    // Battery not above 60%
                    result = FileTransfer.PAUSED_REASON_LOW_CHARGE;
                } else if (!isBelowTemperatureThreshold) {
                    // Temperature too hot
                    result = FileTransfer.PAUSED_REASON_TEMPERATURE;
                } else {
                    // Above 95% but the screen is on
                    result = FileTransfer.PAUSED_REASON_ABOVE95_AND_SCREEN_ON;
                }
            }
            ALog.d("WatchTransfer: shouldContinueDownload result: %d", result);
        }
        return result;
    }

    /**
     * Gate for transfers already running: used by the status pass for TRANSFERRING records, by the
     * one-minute wake timer and before each chunk request. Its charge threshold is 50%, so at 51%
     * and charging it continues, and at 50% it gives LOW_CHARGE.
     */
    private int shouldContinueDownload() {
        ALog.v("WatchTransfer: shouldContinueDownload");

        boolean isConnected;
        boolean isScreenOff;
        boolean isCharging;
        boolean isBatteryAbove50;
        boolean isChargeAbove95;
        boolean isBelowTemperatureThreshold;
        Intent batteryStatus;
        int temperature;
        int batteryPercentage;
        int result = FileTransfer.PAUSED_REASON_NOT_CHARGED;

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        batteryStatus = mContext.registerReceiver(null, filter);

        if (batteryStatus == null) {
            ALog.w("WatchTransfer: battery state unknown");
        } else {
            if (BuildConfig.FAKE_POWER_FROM_FILE){
                MockedPowerUtilities mockPowerUtil = new MockedPowerUtilities();

                temperature = mockPowerUtil.getTemperature();
                batteryPercentage = mockPowerUtil.getBatteryPercentage();
                isCharging = mockPowerUtil.isCharging();
            } else {
                temperature = SharedUtils.temperature(batteryStatus);
                batteryPercentage = SharedUtils.batteryPercentage(batteryStatus);
                isCharging = SharedUtils.isCharging(batteryStatus);
            }

            ALog.d("WatchTransfer: Battery at %d percent%s",
                    batteryPercentage, (isCharging ? " and charging" : ""));
            ALog.d("WatchTransfer: Temp = %d", temperature);

            // Checking to see if we should pause or resume based on phone connection, and battery stats
            isConnected = BluetoothStatus.isBluetoothConnected(mContentResolver, BluetoothNotificationObserver.Platform.WATCH);
            isBelowTemperatureThreshold = (temperature < 50);
            isScreenOff = !powerManager.isScreenOn();
            // More than 50%: 51% passes, 50% fails.
            isBatteryAbove50 = (batteryPercentage > 50);
            isChargeAbove95 = (batteryPercentage > 95);
            ALog.v("WatchTransfer: isConnected = %b isBelowTemperatureThreshold = %b isScreenOff = %b isBatteryCharging = %b isBatteryAbove60 = %b isChargeAbove95 = %b",
                    isConnected, isBelowTemperatureThreshold, isScreenOff, isCharging, isBatteryAbove50, isChargeAbove95);

            if (        (isConnected &&
                    isChargeAbove95 &&
                    isScreenOff &&
                    isBelowTemperatureThreshold))
            {
                // CONDITION 1: Battery above 95% with the screen off in a low temperature
                result = FileTransfer.PAUSED_REASON_SHOULD_CONTINUE;
            } else if (
                            (isConnected &&
                                    isBatteryAbove50 &&
                                    isBelowTemperatureThreshold &&
                                    isCharging &&
                                    !isChargeAbove95
                            )

            ) {
                // CONDITION 2: Battery above 50% (but not above 95%) and charging in a low temperature
                result = FileTransfer.PAUSED_REASON_SHOULD_CONTINUE;

            } else {
                if (!isConnected) {
                    result = FileTransfer.PAUSED_REASON_NOT_CONNECTED;
                } else if (!isCharging && (!isChargeAbove95)) {
                    // Not charging
                    result = FileTransfer.PAUSED_REASON_NOT_ON_CHARGER;
                } else if (!isBatteryAbove50) {
                    // Battery not above 50%
                    result = FileTransfer.PAUSED_REASON_LOW_CHARGE;
                } else if (!isBelowTemperatureThreshold) {
                    // Temperature too hot
                    result = FileTransfer.PAUSED_REASON_TEMPERATURE;
                } else {
                    // Above 95% but the screen is on
                    result = FileTransfer.PAUSED_REASON_ABOVE95_AND_SCREEN_ON;
                }
            }
            ALog.d("WatchTransfer: shouldContinueDownload result: %d", result);
        }
        return result;
    }

    // main method for the watch to check on current status, and start/pause/resume downloads
    // forceUpdateStatus forces a status update.
    public void resumePauseApplyUpdates(boolean forceUpdateStatus) {
        ALog.d("WatchTransfer: resumePauseApplyUpdates");

        long currentTime = SystemClock.elapsedRealtime();
        // Both checks run once, before the loop, so every transfer in this pass is judged against
        // the same battery and connection reading.
        int shouldResumeResult = shouldResumeDownload();
        int shouldContinueResult = shouldContinueDownload();

        List<FileTransfer> transfersInProgress =
                FileTransfer.allTransfers(mContentResolver);

        // allTransfers may return null, in which case the pass does nothing.
        if (transfersInProgress != null) {
            // Loop through all transfers in the database
            for (FileTransfer currentTransfer : transfersInProgress) {
                // A FINISHED record gets processFile again on every pass, but only if an observer
                // can be found for it.
                if (currentTransfer.getStatus() == FileTransfer.STATUS_FINISHED) {
                    // Transfer finished but the file was not processed yet
                    ALog.d("WatchTransfer: Transfer finished and update not started. Start again.");
                    FileTransferObserver observer = observerForId(currentTransfer.getFileIdentifier());
                    if (observer != null) {
                        observer.processFile(currentTransfer);
                    }
                } else if (currentTransfer.getStatus() == FileTransfer.STATUS_TRANSFERRING) {
                    if (shouldContinueResult == FileTransfer.PAUSED_REASON_SHOULD_CONTINUE) {
                        // And the watch needs to be transferring files
                        // Do Nothing
                        ALog.d("WatchTransfer: Status Transferring and should continue. Do Nothing.");
                        // continue skips the forced progress report at the bottom of the loop, so
                        // running transfers report through their own chunk flow instead.
                        continue;
                    } else {
                        // And the watch needs to be NOT transferring files
                        ALog.d("WatchTransfer: Status Transferring and should NOT continue. Pausing update.");
                        // Set the transfer to paused.
                        currentTransfer.setStatus(FileTransfer.STATUS_PAUSED);
                        // The stored reason comes from the resume check, because that is the check
                        // that must pass before this transfer can start again.
                        currentTransfer.setPausedReason(shouldResumeResult);
                        currentTransfer.update(mContentResolver);

                        // Notify the FileTransferObserver
                        sendProgress(currentTransfer);

                        // Cancel timeouts and wake locks
                        for (FileTransferRequest timeout : requestTimeouts.values()) {
                            timeout.timer.cancel();
                        }

                        ALog.d("WatchTransfer: Releasing sendChunkWakeLock");
                        sendChunkWakeLock.release();

                        // Stops the one-minute re-check, which is only needed while something is
                        // transferring.
                        wakeTimer.cancel();
                    }
                } else if (currentTransfer.getStatus() == FileTransfer.STATUS_NOT_STARTED
                        || currentTransfer.getStatus() == FileTransfer.STATUS_PAUSED) {
                    // Paused and not-started transfers use the stricter resume check, above 60%,
                    // before they start.
                    if (shouldResumeResult == FileTransfer.PAUSED_REASON_SHOULD_CONTINUE) {
                        // And is currently paused or not started
                        wakeTimer.startOrRestart(WAKE_TIMER_FIRE_DELAY, wakeTimerRestartRunnable);
                        ALog.d("WatchTransfer: transfer has 'not started' or is 'paused'... changing to 'transferring'");

                        // Make it transferring
                        currentTransfer.setStatus(FileTransfer.STATUS_TRANSFERRING);
                        currentTransfer.setPausedReason(FileTransfer.PAUSED_REASON_SHOULD_CONTINUE);
                        currentTransfer.update(mContentResolver);

                        // Request the next file chunk from the phone
                        requestAnotherFileChunk(currentTransfer);

                        sendProgress(currentTransfer);
                    } else {
                        ALog.d("WatchTransfer: transfer is not started or paused and should not continue");
                        // Only update when the paused reason changed
                        if (currentTransfer.getPausedReason() != shouldResumeResult) {
                            currentTransfer.setPausedReason(shouldResumeResult);
                            currentTransfer.update(mContentResolver);

                            sendProgress(currentTransfer);
                        }
                    }
                }

                // Sends the current progress to the observer, even if the state did not change
                if (forceUpdateStatus) {
                    // Forced reports reach finished, paused and not-started transfers, but not
                    // transferring ones that should continue.
                    sendProgress(currentTransfer);
                }
            }
        }
    }

    // Called by whoever wants to start a new file transfer (on the watch), to queue the transfer
    public static Uri addToDownloadQueue(FileMetadata update, FileTransferObserver observer,
                                         Context context, ContentResolver contentResolver) {
        // A null identifier returns a null Uri. Otherwise the record starts at 0 bytes,
        // NOT_STARTED, with the observer stored on it so observerForId can find it later.
        ALog.v("WatchTransfer: addToDownloadQueue");

        Uri result;

        // Check to see if FileIdentifier is non-null
        if (update.getFileIdentifier() == null) {
            ALog.e("WatchTransfer: no FileIdentifier");
            result = null;
        } else {

            // If FileTransfer does not exist, create it
            // Else, get it and return it
            result = FileTransfer.firstOrCreateTransfer(
                    FileTransferBuilder
                            .aFileTransfer()
                            .setBytesTransferred(0)
                            .setFileIdentifier(update.getFileIdentifier())
                            .setFileSize((update.getFileLength()))
                            .setExpectedHash(update.getMd5Hash())
                            .setStatus(FileTransfer.STATUS_NOT_STARTED)
                            .setPausedReason(FileTransfer.PAUSED_REASON_SHOULD_CONTINUE)
                            .setObserver(observer)
                            .build(),
                    contentResolver
            );
        }

        return result;
    }

    // When the watch receives a new file chunk, from some other Bluetooth entity
    public void receivedFileChunk(FileChunk chunk) {
        // Accepts a chunk only for a known transfer with an outstanding request at the same
        // starting byte, writes it, then either completes the transfer, drops it on overshoot, or
        // stores progress and asks for the next chunk.
        ALog.v("WatchTransfer: receivedFileChunk: chunk %s", chunk.toString());

        if (chunk.getFileIdentifier() == null) {
            ALog.e("WatchTransfer: no FileIdentifier");
        } else {
            ALog.d("WatchTransfer: FileIdentifier: %s", chunk.getFileIdentifier());

            FileTransfer transfer =
                    FileTransfer.transferForFileIdentifier(
                            chunk.getFileIdentifier(),
                            mContentResolver
                    );
            if (transfer == null) {
                ALog.w("WatchTransfer: No FileTransfer object found");
            } else {
                FileTransferRequest timeout = requestTimeouts.get(chunk.getFileIdentifier());
                // Ignore chunks that don't match the outstanding request
                if (timeout == null || chunk.getStartingByte() != timeout.startingByte) {

                    ALog.w("WatchTransfer: Something is wrong, or the update is applying");
                    if (timeout == null) {
                        ALog.e("Couldn't find the timer for %s", chunk.getFileIdentifier());
                    } else {
                        ALog.w("WatchTransfer: Request startingByte: %d ; Chunk startingByte: %d",
                                timeout.startingByte, chunk.getStartingByte());
                    }
                } else {
                    ALog.v("WatchTransfer: cancelling timer for this request");
                    // Stopped before writing; the next requestAnotherFileChunk restarts it for the
                    // new offset.
                    timeout.timer.cancel();

                    // Write the chunk and get the total number of bytes received
                    Integer receivedNumBytes = chunkReceived(chunk);

                    // If we have the entire file, finish the transfer
                    if (transfer.getFileSize() == receivedNumBytes) {

                        fileTransferComplete(transfer);
                    } else {
                        if (receivedNumBytes > transfer.getFileSize()) {
                            ALog.e("WatchTransfer: Received more bytes for this file than expected. Bad");

                            // On overshoot the record is removed and the wake lock released, and
                            // no further chunk is requested.
                            transfer.removeTransfer(mContentResolver);
                            sendChunkWakeLock.release();
                        } else {
                            // Record when the transfer last progressed
                            transfer.setLastUpdated(
                                    Calendar.getInstance().getTimeInMillis()
                            );

                            // Update the bytes
                            transfer.setBytesTransferred(receivedNumBytes);
                            // Stored before the next request because requestAnotherFileChunk reads
                            // its starting byte from getBytesTransferred.
                            transfer.update(mContentResolver);

                            // Ask for another
                            requestAnotherFileChunk(transfer);
                        }
                    }
                }
            }
        }
    }

    // notifies the observer of the current download progress
    private FileTransferObserver sendProgress(FileTransfer transfer) {
        ALog.v("WatchTransfer: sendProgress");
        FileTransferObserver observer =
                observerForId(transfer.getFileIdentifier());
        if (observer != null) {
            ALog.v("WatchTransfer: Transfer observer not null, logging progress...");
            observer.downloadProgress(transfer);
        } else {
            ALog.w("WatchTransfer: Can't find a FileTransferObserver");
        }
        return observer;
    }

    /**
     * Outstanding request for one file: the starting byte the reply must have, the timer that
     * re-sends it, and the observer at request time.
     */
    private class FileTransferRequest {
        int startingByte;
        RecoveryTimer timer;
        FileTransferObserver observer;

        public FileTransferRequest(int startingByte, RecoveryTimer timer, FileTransferObserver fileTransferObserver) {
            this.startingByte = startingByte;
            this.timer = timer;
            this.observer = fileTransferObserver;
        }
    }

    // How we, the watch, ask an entity to give us a new chunk
    protected void requestAnotherFileChunk(final FileTransfer transfer) {
        ALog.v("WatchTransfer: requestAnotherFileChunk");
        if (transfer.getStatus() == FileTransfer.STATUS_PAUSED || transfer.getStatus() == FileTransfer.STATUS_FINISHED) {
            // also a drop out condition
            // assume the thing that paused us will make sure we continue
            ALog.d("WatchTransfer: transfer is already paused or finished");
        } else {
            // Uses the continue threshold, above 50%, so a running transfer is not stopped by the
            // stricter start rule.
            int shouldContinueResult = shouldContinueDownload();
            // drop out. we are NOT supposed to continue
            if (shouldContinueResult != FileTransfer.PAUSED_REASON_SHOULD_CONTINUE) {
                ALog.d("WatchTransfer: Setting transfer to 'paused'");

                transfer.setStatus(FileTransfer.STATUS_PAUSED);
                transfer.setPausedReason(shouldContinueResult);
                transfer.update(mContentResolver);

                sendProgress(transfer);
            }
            // notify the phone we need a new chunk
            else {
                // we may be getting a deletion, the file transfer may no longer exist in the db
                FileTransfer verificationOfTransfer =
                        FileTransfer.transferForFileIdentifier(
                                transfer.getFileIdentifier(),
                                mContentResolver
                        );

                if (verificationOfTransfer == null) {
                    ALog.w("Transfer: No FileTransfer object found in DB. most likely a deletion. Don't request another chunk.");
                } else {
                    // Send progress and get the observer
                    FileTransferObserver observer = sendProgress(transfer);

                    ALog.d("WatchTransfer: TRANSFER requestAnotherFileChunk: starting byte %d", transfer.getBytesTransferred());
                    // The timer for a file is created and initialised only the first time; later
                    // requests reuse and restart it.
                    FileTransferRequest timeout = requestTimeouts.get(transfer.getFileIdentifier());
                    if (timeout == null) {
                        RecoveryTimer recoveryTimer = new RecoveryTimer("WatchTransferManager: " + transfer.getFileIdentifier());
                        recoveryTimer.init(mContext, mMainHandler);
                        timeout = new FileTransferRequest(transfer.getBytesTransferred(), recoveryTimer, observer);
                    }
                    // Set to the current offset on every request, so after 8192 bytes the reply
                    // must start at 8192 to be accepted.
                    timeout.startingByte = transfer.getBytesTransferred();
                    requestTimeouts.put(transfer.getFileIdentifier(), timeout);
                    // If no matching chunk cancels this within three minutes, the method runs
                    // again with the same transfer object, which asks again from that object's
                    // current offset.
                    timeout.timer.startOrRestart(REQUEST_TIMEOUT, new Runnable() {
                        @Override
                        public void run() {
                            ALog.w("WatchTransfer: if this runnable fired, the task probably timed out");
                            requestAnotherFileChunk(transfer);
                        }
                    });

                    ChunkRequest chunk = new ChunkRequest();
                    chunk.setFileIdentifier(transfer.getFileIdentifier());
                    chunk.setFileSource("phone");
                    chunk.setRequestedStartingByte(transfer.getBytesTransferred());

                    Message chunkMessage =
                            new MessageBuilder()
                                    .setDestination("phone")
                                    .setPayload(chunk)
                                    .build();

                    // Keep the device awake while the request is sent
                    ALog.v("WatchTransfer: Acquiring sendChunkWakeLock");
                    // Held for up to REQUEST_TIMEOUT while the request is enqueued and answered.
                    // Pausing, completing or dropping a transfer releases it early.
                    sendChunkWakeLock.acquire(WAKE_LOCK_TIMEOUT);
                    RequestManager.enqueueRequest(mContext, chunkMessage);
                }
            }
        }
    }

    // To see if file exists on watch
    private static boolean fileWithHashExists(String fileIdentifier, String hash, Context context) {
        ALog.v("WatchTransfer: checking if fileWithHashExists for ID: " + fileIdentifier);
        File file = getFileHandle(fileIdentifier, context);
        String generatedHash = FileHash.md5(file);
        ALog.d("WatchTransfer: MD5 hash: " + generatedHash);
        return ((generatedHash != null)
                && generatedHash.equals(hash));
    }

    /**
     * Resolves <external storage>/<base_file_directory>/temp/<identifier>, creating the
     * directories first. An identifier such as "../x", which resolves outside temp, throws
     * IllegalArgumentException instead of returning a path.
     */
    public static File getFileHandle(String fileIdentifier, Context context) {
        File baseFile = new File(
                Environment.getExternalStorageDirectory().getPath() + File.separator
                        + context.getResources().getString(R.string.base_file_directory) + File.separator
                        + "temp" + File.separator
        );
        baseFile.mkdirs();
        File file = new File(baseFile, fileIdentifier);
        if (!isInsideDirectory(baseFile, file)) {
            throw new IllegalArgumentException(
                    "WatchTransfer: file identifier resolves outside the transfer directory: " + fileIdentifier);
        }
        ALog.d("WatchTransfer: WatchTransferManager file path: " + file.toString());

        return file;
    }

    /**
     * Compares canonical paths with a trailing separator, so a sibling such as temp2 or the
     * directory itself does not match. If canonicalising throws, the result is false and the path
     * is rejected.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // How the watch opens a file stream to write a chunk onto a file
    @Override
    public FileOutputStream getFileOutputStreamForChunk(FileChunk chunk)
            throws FileNotFoundException
    {

        // Turns the IllegalArgumentException from getFileHandle into the FileNotFoundException
        // this method declares.
        FileOutputStream output;
        File target;
        try {
            target = getFileHandle(chunk.getFileIdentifier(), mContext);
        } catch (IllegalArgumentException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        // Starting byte 0 truncates any old temp file; later chunks append, which relies on
        // receivedFileChunk accepting only the chunk at the expected offset.
        if (chunk.getStartingByte() == 0) {
            output = new FileOutputStream(target, false);
        } else {
            output = new FileOutputStream(target, true);
        }
        return output;
    }

    // To find the FileTransferObserver for a specific file chunk
    public FileTransferObserver observerForId(String id) {
        ALog.d("WatchTransfer: observerForId called for: %s", id);

        FileTransferObserver observer = mObserverCache.get(id);
        if (observer == null) {
            ALog.d("WatchTransfer: observerForId transfer is null");
            FileTransfer transfer = FileTransfer.transferForFileIdentifier(id, mContentResolver);

            if (transfer == null) {
                ALog.d("WatchTransfer: observerForID transfer does not exist, returning");
                observer = null;
            } else {
                observer = transfer.getObserver();

                // The FileTransferObserver can be null even if the FileTransfer is not.
                ALog.d("WatchTransfer: getting observer from the transfer");
                if (observer != null) {
                    ALog.d("WatchTransfer: putting the observer in the cache");
                    observer.setContext(mContext);
                    mObserverCache.put(id, observer);
                }
            }
        }
        return observer;
    }

    /**
     * Reacts only to URIs whose operation query parameter is deleted or inserted; other
     * notifications are logged and ignored.
     */
    private class TransferObserver extends ContentObserver {
        private ContentResolver contentResolver;

        public TransferObserver(Handler handler, ContentResolver contentResolver) {
            super(handler);
            this.contentResolver = contentResolver;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            WatchTransferManager.this.mParentHandler.post(new Runnable() {
                @Override
                public void run() {
                    ALog.d("WatchTransfer: WatchTransferManager: OnChange called for uri: " + uri);
                    if (Objects.equals(uri.getQueryParameter("operation"), "deleted")){
                        ALog.d("WatchTransfer: Deleted a WatchTransfer");

                        // Clears the whole cache rather than one entry.
                        mObserverCache.clear();

                    } else if (Objects.equals(uri.getQueryParameter("operation"), "inserted")) {
                        // We just inserted a new WatchTransfer
                        ALog.d("WatchTransfer: Inserted a WatchTransfer: %s", uri.toString());

                        // Cleared so later lookups read observers again from the records.
                        mObserverCache.clear();

                        FileTransfer transfer = FileTransfer.transferForUri(uri, contentResolver);

                        if (transfer != null) {
                            sendProgress(transfer);
                        }

                        // Send updates
                        resumePauseApplyUpdates(true);

                        if (transfer != null) {
                            FileTransferObserver observer = observerForId(transfer.getFileIdentifier());
                            if (observer != null) {
                                observer.didStartDownload(transfer);
                            }
                        }
                    }
                }
            });
        }
    }

    // Verifies the hash of a completed transfer and hands the file to its observer
    @Override
    protected void fileTransferComplete(final FileTransfer transfer) {
        // Ends a transfer whose byte count matched: stops its timers and the wake lock, marks it
        // FINISHED with the computed MD5, then either removes a mismatched file or moves it to the
        // observer and lets the observer process it.
        ALog.v("WatchTransfer: fileTransferComplete: Successfully transferred a file with identifier: "
                + transfer.getFileIdentifier());

        // Removed rather than read, so a later request for the same identifier creates and
        // initialises a new timer.
        FileTransferRequest timeout = requestTimeouts.remove(transfer.getFileIdentifier());
        ALog.v("WatchTransfer: Cancel, dispose timer: " + timeout.timer.toString());
        timeout.timer.cancel();
        timeout.timer.dispose();
        // wakeTimer is shared, so this stops the one-minute re-check for all transfers.
        wakeTimer.cancel();
        sendChunkWakeLock.release();

        downloadStatusUpdated = false;
        transfer.setStatus(FileTransfer.STATUS_FINISHED);

        File f = getFileHandle(transfer.getFileIdentifier(), mContext);

        String generatedHash = FileHash.md5(f);
        ALog.d("WatchTransfer: MD5 hash: " + generatedHash);

        transfer.setActualHash(generatedHash);
        // Status FINISHED and the actual hash are stored in one update.
        transfer.update(mContentResolver);

        // Anything weird with the hash?
        if (transfer.getExpectedHash() != null
                && ((transfer.getActualHash() == null)
                    || !transfer.getExpectedHash().equals(transfer.getActualHash()))
        ) {
            ALog.d("WatchTransfer: Transfer did not match expected hash, expected: %s, got %s",
                    transfer.getExpectedHash(),
                    transfer.getActualHash()
            );

            transfer.removeTransfer(mContentResolver);

            // Delete the corrupt temp file
            String filePath = getFileHandle(transfer.getFileIdentifier(), mContext).getAbsolutePath();
            Utilities.deleteFile(filePath);

            // Log error
            if (transfer.getObserver() != null
                && transfer.getObserver() instanceof FirmwareUpdater) {
                FirmwareUpdater fwUpdater = (FirmwareUpdater) transfer.getObserver();

                AnalyticsLog.logInstantaneousSwUpdateStatus(
                        System.currentTimeMillis(),
                        CurrentDevice.getSoftwareVersion(),
                        fwUpdater.getFirmwareName(),
                        fwUpdater.getFirmwareVersion(),
                        transfer.getUpdateStatus(),
                        transfer.getStatus(),
                        "HASH_MISMATCH",
                        transfer.getBytesTransferred(),
                        transfer.getFileSize(),
                        mContentResolver
                );
            }
        } else {
            ALog.d("WatchTransfer: transfer matched expected hash");

            // store file in directory
            FileTransferObserver observer = observerForId(transfer.getFileIdentifier());
            // With no observer the file stays in temp and the record stays FINISHED; later status
            // passes call processFile for such records only if an observer turns up.
            if (observer != null) {
                // The file is moved before transferComplete and processFile, so the observer finds
                // it at its destination.
                moveTempFileToFinalDestination(observer, transfer);
                observer.transferComplete(transfer);
                observer.processFile(transfer);
            }
        }
        // The cached observer for this file is dropped once it is done.
        mObserverCache.remove(transfer.getFileIdentifier());
    }

    /**
     * Copies the temp file to the observer's destination directory under its file name and deletes
     * the temp file only after the copy returns. Any IOException is logged and the temp file is
     * left in place.
     */
    protected void moveTempFileToFinalDestination(FileTransferObserver observer, FileTransfer transfer) {
    	// move the temp file to the observer's destination
	    FileInputStream finalInputStream = null;
	    try {
	        try {
	            finalInputStream = new FileInputStream(getFileHandle(transfer.getFileIdentifier(), mContext));
	            FileOutputStream finalOutputStream = null;
	            try {
	                try {
	                    File dir = new File(observer.getIncomingFileDestination());
	                    dir.mkdirs();
	                    File file = new File(dir, observer.getFileName());
	                    finalOutputStream = new FileOutputStream(file);

	                    // With the mock flag set and copying not allowed, an IOException is thrown
	                    // to simulate a failed copy; the inner catch logs it and the temp file
	                    // remains.
	                    if(BuildConfig.FAKE_POWER_FROM_FILE){
	                        MockedPowerUtilities mockPowerUtil = new MockedPowerUtilities();
	                        if(!mockPowerUtil.isAllowCopy()){
	                            ALog.w("WatchTransfer: FILE_TRANSFER_DEBUG_CONFIG: Failing Copy");
	                            throw new IOException("WatchTransfer: FAKING A COPY ERROR IN " +
	                                    "WATCHTRANSFERMANAGER");
	                        }
	                    }
	                    Utilities.copyFile(finalInputStream, finalOutputStream);

	                    // delete temp file
	                    Utilities.deleteFile(getFileHandle(transfer.getFileIdentifier(), mContext).getAbsolutePath());
	                } finally {
	                    // close streams
	                    finalInputStream.close();
	                    if (finalOutputStream != null) {
	                        finalOutputStream.close();
	                    }
	                }
	            } catch (IOException e) {
	                ALog.e("WatchTransfer: Error copying file from public to private olio directory", e);
	            }
	        } finally {
	            if (finalInputStream != null) {
	                finalInputStream.close();
	            }
	        }
	    } catch (IOException e) {
	        ALog.e("WatchTransfer: Failed to open file stream after transfer complete", e);
	    }
    }
}
