/*
 * Handles a firmware zip that arrives as a file transfer, on top of the Updater base class.
 * firmwareAvailable records the target name and version and passes the file metadata to the base
 * class. sendProgress and didStartDownload report state to analytics and, when connected, to the
 * phone. processFile is a small state machine over the transfer record. When the watch already
 * reports the target version, it marks the transfer applied, and on the following call it tells
 * the phone and removes the record. Otherwise it checks the MD5 of a finished download, unzips it
 * into a separate apply folder and schedules a reboot. Stalled attempts are retried until a retry
 * limit is hit.
 */
package com.galteria.controller.unit;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.format.DateUtils;

import com.galteria.bluetoothancs.BuildConfig;
import com.galteria.bluetoothancs.R;
import com.galteria.communication.filetransfer.Utilities;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.messages.files.TransferStatus;
import com.galteria.communication.messages.files.TransferStatusBuilder;
import com.galteria.communication.messages.unit.WatchProfile;
import com.galteria.controller.Updater;
import com.galteria.data.object.analytics.AnalyticsLog;
import com.galteria.data.object.bluetooth_status.BluetoothNotificationObserver;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.transfer.FileTransfer;
import com.galteria.data.object.unit.FirmwareProfile;
import com.galteria.server.RequestManager;
import com.galteria.state.CurrentDevice;
import com.galteria.util.ALog;
import com.galteria.util.FileHash;
import com.galteria.util.MockedPowerUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jdeferred.DoneCallback;

public class FirmwareUpdater extends Updater implements Serializable {


    /**
     * How long an attempt may stay in APPLYING before processFile starts it again: 1 minute in
     * builds with FAKE_POWER_FROM_FILE set, otherwise 15 minutes.
     */
    public static long UPDATE_TIMEOUT;

    static {
        if (BuildConfig.FAKE_POWER_FROM_FILE) {
            UPDATE_TIMEOUT = 1 * DateUtils.MINUTE_IN_MILLIS;
        } else {
            UPDATE_TIMEOUT = 15 * DateUtils.MINUTE_IN_MILLIS;
        }
    }

    // Fixed serialization version of the stored object.
    private static final long serialVersionUID = -960845208335725085L;
    protected String randomUUIDString = UUID.randomUUID().toString();
    /**
     * Once the transfer's stored retry count reaches this value, processFile deletes the transfer
     * record instead of trying again.
     */
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Gap of 10 seconds between a finished unzip and the reboot request.
     */
    private static final long REBOOT_DELAY = 10 * DateUtils.SECOND_IN_MILLIS;
    private int retryCount;
    /**
     * Set from the profile in firmwareAvailable. It feeds the zip file name and the phone
     * messages, and it is compared with the watch profile to decide whether the update is applied.
     */
    private String firmwareName;
    private String firmwareVersion;

    public FirmwareUpdater(Context mContext) {
        super(mContext);
    }

    public String getFirmwareName() {
        return firmwareName;
    }

    public void setFirmwareName(String firmwareName) {
        this.firmwareName = firmwareName;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }


    @Override
    public String getFileName() {
        // For a firmware name "base" this gives "software-update-base.zip"; if no name was set,
        // string concatenation gives "software-update-null.zip".
        return "software-update" + "-" + firmwareName + ".zip";
    }


    /**
     * Name and version are stored before the metadata goes to the base class, because getFileName
     * and every status message read them.
     */
    public void firmwareAvailable(FirmwareProfile newFirmwareProfile) {

        ALog.d("WatchTransfer: firmwareAvailable");
        setFirmwareName(newFirmwareProfile.getName());
        setFirmwareVersion(newFirmwareProfile.getVersion());
        super.processUpdate(newFirmwareProfile.getFileMetadata());

    }

    /**
     * Turns the transfer's numeric paused-reason code into the label sent to the phone and to
     * analytics. PAUSED_REASON_SHOULD_CONTINUE and any unrecognised code both come out as
     * "TRANSFERRING".
     */
    private static String getPauseReasonFromFileTransfer(FileTransfer fileTransfer) {
        String pausedReason;

        switch (fileTransfer.getPausedReason()) {
            case FileTransfer.PAUSED_REASON_SHOULD_CONTINUE:
                pausedReason = "TRANSFERRING";
                break;
            case FileTransfer.PAUSED_REASON_NOT_ON_CHARGER:
                pausedReason = "NOTONCHARGER";
                break;
            case FileTransfer.PAUSED_REASON_LOW_CHARGE:
                pausedReason = "LOWCHARGE";
                break;
            case FileTransfer.PAUSED_REASON_TEMPERATURE:
                pausedReason = "TEMPERATURE";
                break;
            case FileTransfer.PAUSED_REASON_ABOVE95_AND_SCREEN_ON:
                pausedReason = "ABOVE95_SCREEN_ON";
                break;
            case FileTransfer.PAUSED_REASON_NOT_CHARGED:
                pausedReason = "NOTCHARGED";
                break;
            case FileTransfer.PAUSED_REASON_NOT_CONNECTED:
                pausedReason = "NOTCONNECTED";
                break;
            default:
                pausedReason = "TRANSFERRING";
                break;
        }
        return pausedReason;

    }

    @Override
    public void sendProgress(int progress, TransferStatus.TransferStatusActivity status, FileTransfer fileTransfer) {
        ALog.d("WatchTransfer: Progress %d", progress);

        if (fileTransfer.getUpdateStatus() == FileTransfer.UPDATE_STATUS_APPLIED) {
            // Don't notify the phone about progress after the software has been applied
            return;
        }

        String pausedReason = getPauseReasonFromFileTransfer(fileTransfer);

        // Analytics are logged on every progress call, whether or not the watch is connected.
        AnalyticsLog.logInstantaneousSwUpdateStatus(System.currentTimeMillis(),
                CurrentDevice.getSoftwareVersion(),
                getFirmwareName(),
                getFirmwareVersion(),
                fileTransfer.getUpdateStatus(),
                fileTransfer.getStatus(),
                pausedReason,
                fileTransfer.getBytesTransferred(),
                fileTransfer.getFileSize(),
                getContext().getContentResolver());

        ALog.d("WatchTransfer: Pause Reason: %s", pausedReason);

        boolean bluetoothConnected = BluetoothStatus.isBluetoothConnected(getContext().getContentResolver(), BluetoothNotificationObserver.Platform.WATCH);
        // The phone message is built only while the watch platform reports Bluetooth connected; a
        // progress update made while disconnected is logged but not sent.
        if (bluetoothConnected) {
            Message message = new MessageBuilder().
                    setPayload(TransferStatusBuilder.aTransferStatus()
                            .setProgress(progress)
                            .setStatus(status)
                            .setVersion(firmwareVersion)
                            .setName(firmwareName)
                            .setPausedReason(pausedReason)
                            .build())
                    .setDestination("phone").setSource("watch").build();

            ALog.d("WatchTransfer: Progress Reason: %s", new String(message.jsonEncode()), "UTF-8");
            RequestManager.enqueueRequest(getContext(), message);
        }
    }

    @Override
    public String getIncomingFileDestination() {

        // Resolves to external storage, then the base_file_directory resource, then
        // "firmware_updates/", with a trailing separator. The downloaded zip is read from here and
        // the folder is cleared once the update is applied.
        return Environment.getExternalStorageDirectory() + File.separator
                + getContext().getResources().getString(R.string.base_file_directory) + File.separator + "firmware_updates" + File.separator;
    }

    /**
     * Extraction target, kept apart from the download folder so that it can be deleted before each
     * unzip without touching the zip itself.
     */
    protected String getFirmwareDecompressedDestination() {
        return Environment.getExternalStorageDirectory() + File.separator
                + getContext().getResources().getString(R.string.base_file_directory) + File.separator + "firmware_updates_apply" + File.separator;
    }

    @Override
    public int transferType() {
        // Type code that sets firmware transfers apart from other Updater subclasses; ImageUpdater
        // returns 4.
        return 1;
    }

    @Override
    public void processFile(final FileTransfer fileTransfer) {
        ALog.d("WatchTransfer: processFile called");

        // we need this to be accessible inside the innerclass
        final FileTransfer update = fileTransfer;

        // Final stage: the transfer was already marked applied on an earlier call, so the phone is
        // sent a 100% APPLIED status. Analytics are logged and the transfer is removed only in the
        // done callback. If the request never completes successfully, the record stays in place.
        if (update.getUpdateStatus() == FileTransfer.UPDATE_STATUS_APPLIED) {
            ALog.d("WatchTransfer: processFile called and status is UPDATE_STATUS_APPLIED");

            String pausedReason = getPauseReasonFromFileTransfer(fileTransfer);

            // send a message to the phone saying that we're successfully applied
            Message message =
                    new MessageBuilder()
                            .setPayload(TransferStatusBuilder.aTransferStatus()
                                    .setProgress(100)
                                    .setStatus(TransferStatus.TransferStatusActivity.APPLIED)
                                    .setVersion(firmwareVersion)
                                    .setName(firmwareName)
                                    .setPausedReason(pausedReason)
                                    .build())
                            .setDestination("phone").setSource("watch").build();
            RequestManager.getInstance().enqueueRequestWithPromise(getContext().getContentResolver(),
                    message,
                    new Handler(Looper.getMainLooper()),
                    getContext())
                    .done(new DoneCallback<Void>() {
                        @Override
                        public void onDone(Void result) {
                            ALog.d("WatchTransfer: adding instantaneous sw update log for UPDATE_STATUS_APPLIED updateStatus: %d, status: %d", update.getUpdateStatus(), update.getStatus());

                            // add the analytics
                            AnalyticsLog.logInstantaneousSwUpdateStatus(System.currentTimeMillis(),
                                    CurrentDevice.getSoftwareVersion(),
                                    getFirmwareName(),
                                    getFirmwareVersion(),
                                    update.getUpdateStatus(),
                                    update.getStatus(),
                                    getPauseReasonFromFileTransfer(fileTransfer),
                                    update.getBytesTransferred(),
                                    update.getFileSize(),
                                    getContext().getContentResolver());

                            // now remove the transfer so it doesn't get processed again
                            ALog.d("WatchTransfer: removing transfer because UPDATE_STATUS_APPLIED");
                            update.removeTransfer(getContext().getContentResolver());

                        }
                    });


            return;
        }

        // Check if the update was already applied; if not go on with this function.
        // Need to check : 1) If metadata matches the new version
        // Clean up temporary directories if that is the case.
        WatchProfile watchProfile = CurrentDevice.getWatchProfile();
        // The watch is now running exactly the target name and version, so the earlier unzip and
        // reboot took effect. Objects.equals also treats two nulls as a match. The phone message
        // and the record removal happen in the applied branch on the next call.
        if ((Objects.equals(getFirmwareName(), watchProfile.getFirmwareName())
                && (Objects.equals(getFirmwareVersion(), watchProfile.getFirmwareVersion())))) {
            ALog.d("WatchTransfer: setting update status to applied");

            // finished applying
            update.setUpdateStatus(FileTransfer.UPDATE_STATUS_APPLIED);
            // The applied status is persisted before the download folder is cleared, so the record
            // reflects the result even if clearing fails.
            update.update(getContext().getContentResolver());
            sendCurrentProgress(update);
            Utilities.clearDirectory(getIncomingFileDestination());
            ALog.d("WatchTransfer: Successfully cleared the firmware_update folder's temporary downloaded files");
            return;
        }
        else if (update.getStatus() == FileTransfer.STATUS_FINISHED) {
            ALog.d("WatchTransfer: FirmwareUpdater processFile: status for this update finished");
            File file = new File(getIncomingFileDestination(), getFileName());
            String fileHashCode = FileHash.md5(file);
            if (!Objects.equals(fileHashCode, update.getExpectedHash())) {
                ALog.e("WatchTransfer: UPDATE: processFile called but the hashes don't match");
                update.removeTransfer(getContext().getContentResolver());
                AnalyticsLog.logInstantaneousSwUpdateStatus(System.currentTimeMillis(),
                        CurrentDevice.getSoftwareVersion(),
                        getFirmwareName(),
                        getFirmwareVersion(),
                        update.getUpdateStatus(),
                        update.getStatus(),
                        "HASH_MISMATCH",
                        0,
                        0,
                        getContext().getContentResolver());
                return;
            }
        }

        // Apply when not yet applied, or retry when a previous apply has timed out
        if (update.getUpdateStatus() == FileTransfer.UPDATE_STATUS_NOT_STARTED ||
                (update.getUpdateStatus() == FileTransfer.UPDATE_STATUS_APPLYING &&
                        (Math.abs(System.currentTimeMillis() - update.getProcessUpdateStartTime()) >= UPDATE_TIMEOUT))
                )
        {

            // The if above lets an update proceed when it has not started, or when it has been
            // APPLYING for at least UPDATE_TIMEOUT. For example, start time t and now t + 16
            // minutes gives 16 ≥ 15, so it is retried. Math.abs means a clock moved back by the
            // timeout or more also counts as expired. Here the stored retry count is checked
            // first: at 3 or more the transfer is dropped with an UPDATE_FAILED_TOO_MANY_TIMES
            // analytics entry.
            if (update.getUpdateRetryCount() >= MAX_RETRY_COUNT) {
                // Start Over
                ALog.d("WatchTransfer: updates have hit the max retry count. starting over...");
                update.removeTransfer(getContext().getContentResolver());

                AnalyticsLog.logInstantaneousSwUpdateStatus(System.currentTimeMillis(),
                        CurrentDevice.getSoftwareVersion(),
                        getFirmwareName(),
                        getFirmwareVersion(),
                        update.getUpdateStatus(),
                        update.getStatus(),
                        "UPDATE_FAILED_TOO_MANY_TIMES",
                        0,
                        0,
                        getContext().getContentResolver());

                return;
            }

            // Runs before the unzip and the reboot, so the processing state and retry count are
            // recorded on the transfer before the device restarts.
            update.setProcessingAndUpdateRetryCount(getContext().getContentResolver());
            sendCurrentProgress(update);

            File zf = new File(getIncomingFileDestination(), getFileName());

            ALog.d("WatchTransfer: Got to to FirmwareUpdater processFile. Marking the transfer as UPDATE_STATUS_APPLYING");

            try {
                // Unzip the downloaded file into the firmware_updates_apply folder

                String outZipPath = getFirmwareDecompressedDestination();
                String inputZipPath = zf.getAbsolutePath();

                // Output from an earlier attempt is removed so that its files cannot mix with this
                // extraction; a failed delete is not treated as an error.
                boolean success = Utilities.deleteDirectory(outZipPath);
                if (success) {
                    ALog.d("WatchTransfer: Successfully deleted output zip file");
                }

                //unzip the desired file
                ALog.d("WatchTransfer: Unzipping the firmware update files");
                // decompress turns any IOException into a RuntimeException. The catch below
                // handles it, so the reboot is never scheduled and the error is only logged.
                decompress(inputZipPath, outZipPath);

                // Start a one-shot delay after which a reboot is performed.
                Handler deloayProcessor = new Handler(getContext().getMainLooper());
                // The reboot runs on the main looper 10 seconds later, and processFile returns
                // without waiting for it.
                deloayProcessor.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ALog.d("WatchTransfer: posting to reboot the device");
                        rebootDevice();
                    }
                }, REBOOT_DELAY);
            } catch (Exception e) {
                ALog.e(e + "");
            }
        }
    }

    /**
     * In FAKE_POWER_FROM_FILE builds, MockedPowerUtilities can refuse the restart. Otherwise
     * PowerManager.reboot is called with a null reason, which needs the platform REBOOT
     * permission.
     */
    public void rebootDevice() {
        ALog.d("WatchTransfer: rebootDevice()");
        if (BuildConfig.FAKE_POWER_FROM_FILE) {
            MockedPowerUtilities mockedPowerUtilities = new MockedPowerUtilities();
            if(!mockedPowerUtilities.isAllowRestart()){
                ALog.w("WatchTransfer: FILE_TRANSFER_DEBUG_CONFIG: Failing restart");
                return;
            }
        }
        ((PowerManager) getContext().getSystemService(Context.POWER_SERVICE)).reboot(null);
    }

    /**
     * Extracts each entry of zipFile under location, creating location first. Any entry whose
     * canonical path falls outside location is skipped. A FileNotFoundException for one entry is
     * logged and the loop moves on. Any other IOException, including the one forced in debug
     * builds, ends the extraction as a RuntimeException.
     */
    protected void decompress(String zipFile, String location) {
        FileInputStream fin = null;
        ZipInputStream zin = null;
        ZipEntry ze;
        try {
            if (BuildConfig.FAKE_POWER_FROM_FILE) {
                MockedPowerUtilities mockedPowerUtilities = new MockedPowerUtilities();
                if (!mockedPowerUtilities.isAllowUnzip()) {
                    ALog.w("WatchTransfer: FILE_TRANSFER_DEBUG_CONFIG: Failing unzip");
                    // this is just used for debugging purposes
                    throw new IOException("WatchTransfer: FAKING AN UNZIP ERROR IN WATCHTRANSFERMANAGER");
                }
            }
            File zipDir = new File(location);
            if (!zipDir.exists()) {
                zipDir.mkdirs();
            }
            // The trailing separator stops a sibling path from passing the prefix test: with
            // "/x/apply/" as the prefix, "/x/apply2/f" does not match.
            String canonicalZipDir = zipDir.getCanonicalPath() + File.separator;
            fin = new FileInputStream(zipFile);
            zin = new ZipInputStream(fin);
            while ((ze = zin.getNextEntry()) != null) {
                ALog.v("WatchTransfer: Decompressing " + ze.getName());

                // Skip entries that would be written outside the output folder
                if (!new File(location, ze.getName()).getCanonicalPath().startsWith(canonicalZipDir)) {
                    ALog.w("WatchTransfer: Skipping zip entry outside of output folder: " + ze.getName());
                    continue;
                }

                if (ze.isDirectory()) {
                    File f = new File(location + ze.getName());
                    if (!f.isDirectory()) {
                        f.mkdirs();
                    }
                } else {
                    FileOutputStream fout = null;
                    try {
                        fout = new FileOutputStream(location + "/" + ze.getName());
                        byte[] buffer = new byte[1024];
                        int read;

                        // read returns -1 at the end of the current entry, not at the end of the
                        // archive, so each loop copies one file in chunks of up to 1024 bytes.
                        while ((read = zin.read(buffer)) != -1) {
                            fout.write(buffer, 0, read);
                        }
                        zin.closeEntry();
                        fout.close();
                        ALog.v("WatchTransfer: Unzipped File: " + ze.getName());
                    } catch (FileNotFoundException e) {
                        // An entry that cannot be opened for writing is skipped, and the rest of
                        // the archive is still extracted.
                        ALog.e("WatchTransfer: Error unzipping. Not fatal", e);
                    } finally {
                        if (fout != null) {
                            fout.close();
                        }
                    }
                }
            }

        } catch (IOException e) {
            ALog.e("WatchTransfer: Error unzipping look file: ", e);
            throw new RuntimeException(e);
        } finally {
            // Both streams are closed on every path; an IOException while closing is only logged.
            try {
                if (fin != null) {
                    fin.close();
                }
                if (zin != null) {
                    zin.close();
                }
            } catch (IOException e) {
                // we **should** never throw here
                ALog.e(e + "");
            }
        }
    }

    /**
     * Logs the download start with the "ADDED" label, zero bytes transferred and the full file
     * size.
     */
    @Override
    public void didStartDownload(FileTransfer fileTransfer) {
        // add the analytics about starting the download
        AnalyticsLog.logInstantaneousSwUpdateStatus(System.currentTimeMillis(),
                CurrentDevice.getSoftwareVersion(),
                getFirmwareName(),
                getFirmwareVersion(),
                fileTransfer.getUpdateStatus(),
                fileTransfer.getStatus(),
                "ADDED",
                0,
                fileTransfer.getFileSize(),
                getContext().getContentResolver());

    }

}
