package com.galteria.controller;

import android.content.Context;
import android.net.Uri;

import com.galteria.communication.messages.files.FileMetadata;
import com.galteria.communication.messages.files.TransferStatus;
import com.galteria.data.object.transfer.FileTransfer;
import com.galteria.data.object.transfer.FileTransferObserver;
import com.galteria.filetransfer.WatchTransferManager;
import com.galteria.util.ALog;

import java.io.Serializable;

/**
 * Updater is an abstract class, meaning that if you want to create a class to receive responses from requested file transfers,
 * you'll need to extend Updater and implement its methods.
 *
 * To request a file from the phone side, you simply need to create a valid FileMetadata object with valid values, and pass it
 * to processUpdate(). processUpdate will handle the rest.
 */
public abstract class Updater implements FileTransferObserver, Serializable {

    /**
     * Transient, so this is null after deserialization until setContext is called again.
     */
    private transient Context mContext;

    /**
     * A Transient field is not serialized with the object.
     */
    private transient Integer previousStatus;
    private transient Integer previousPauseReason;
    /**
     * These three transient fields are null on first use and after deserialization.
     * sendCurrentProgress seeds them before comparing.
     */
    private transient Integer previouslySentValue;

    @Override
    public void setContext(Context context) {
        mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }

    public Updater(Context context) {
        ALog.d("initializing Updater");

        mContext = context;
    }

    /**
     * Handles an update for file or WatchFace. Adds the update to the download queue.
     */
    protected void processUpdate(FileMetadata fileMetadata) {
        ALog.d("WatchTransfer: processUpdate");

        // Needs a context from the constructor or setContext, because getContentResolver is called
        // on it directly.
        Uri transferUri = WatchTransferManager.addToDownloadQueue(fileMetadata, this, getContext(), getContext().getContentResolver());
        ALog.d("WatchTransfer: URI for this transfer: %s", transferUri != null ? transferUri.toString() : "none");
    }

    /**
     * Returns the percent of download completed as an int.
     */
    private int transferPercent(FileTransfer fileTransfer) {
        // Used only for logging.
        int bytesRemaining = fileTransfer.getFileSize() - fileTransfer.getBytesTransferred();

        int percentDone;
        try {
            // Multiplying in float before dividing keeps the fraction. For example, 512 of 2048
            // bytes gives 512 * 100 / 2048 = 25.
            percentDone = (int) ((float) fileTransfer.getBytesTransferred() * 100 / (float) fileTransfer.getFileSize());
        } catch (ArithmeticException e) {
            percentDone = 0;
            ALog.d("WatchTransfer: Division by zero. Request file size is 0");
        }

        ALog.v("WatchTransfer: Current File Transfer progress: %d percent (%d bytes remaining)", percentDone, bytesRemaining);

        return percentDone;
    }

    /**
     * Sends the current download progress of the file transfer.
     */
    public void sendCurrentProgress(FileTransfer fileTransfer) {
        // A seed of -1 matches none of the status codes handled below, so the first call after
        // creation or deserialization takes the status-change branch.
        if (previousStatus == null) {
            previousStatus = -1;
        }
        if (previouslySentValue == null) {
            previouslySentValue = -1;
        }
        if (previousPauseReason == null) {
            previousPauseReason = FileTransfer.PAUSED_REASON_SHOULD_CONTINUE;
        }

        ALog.d("WatchTransfer: sendCurrentProgress: previousStatus = %d previouslySentValue = %d " +
                    "previousPauseReason %d transfer status = %d transfer pause reason = %d",
                previousStatus, previouslySentValue, previousPauseReason, fileTransfer.getStatus(), fileTransfer.getPausedReason());

        //if current status and last sent status are the same, just send progress, if it's in-progress
        if (previousStatus == (fileTransfer.getStatus()) &&
                previousPauseReason == (fileTransfer.getPausedReason())
                && fileTransfer.getUpdateStatus() == FileTransfer.UPDATE_STATUS_NOT_STARTED) {

            // Reached only when status and pause reason are unchanged and updateStatus is 0. A
            // nonzero updateStatus resends the status on every call.
            int percentDone = transferPercent(fileTransfer);

            // Only multiples of 5 are sent. For example, 37 is skipped, and 40 is sent unless the
            // previous call also computed 40.
            if ((percentDone % 5) == 0 && previouslySentValue != percentDone) {
                //if the progress is an increment of 5, and it's different from the previous value, send it.
                ALog.v("WatchTransfer: progress changed... updating");
                previouslySentValue = percentDone;
                sendProgress(percentDone, TransferStatus.TransferStatusActivity.DOWNLOADING, fileTransfer);
            }
            else {
                ALog.v("WatchTransfer: progress hasn't changed... not updating");
            }
        }
        //status/pauseReason changed... update to indicate current status change.
        else {
            ALog.d("WatchTransfer: status changed... updating");

            // Only statuses 0, 1, 3 and 4 send anything. Any other status sends nothing, but the
            // tracking fields below are still updated.
            switch (fileTransfer.getStatus()) {
                case FileTransfer.STATUS_NOT_STARTED:
                    sendProgress(transferPercent(fileTransfer), TransferStatus.TransferStatusActivity.NOT_STARTED, fileTransfer);
                    break;

                case FileTransfer.STATUS_TRANSFERRING:
                    sendProgress(transferPercent(fileTransfer), TransferStatus.TransferStatusActivity.DOWNLOADING, fileTransfer);
                    break;

                case FileTransfer.STATUS_PAUSED:
                    sendProgress(transferPercent(fileTransfer), TransferStatus.TransferStatusActivity.PAUSED, fileTransfer);
                    break;

                case FileTransfer.STATUS_FINISHED:
                    // In status 4, updateStatus 2 reports APPLIED and 1 reports APPLYING; anything
                    // else reports DOWNLOADED. The percent is fixed at 100.
                    if (fileTransfer.getUpdateStatus() == FileTransfer.UPDATE_STATUS_APPLIED) {
                        sendProgress(100, TransferStatus.TransferStatusActivity.APPLIED, fileTransfer);
                    } else if (fileTransfer.getUpdateStatus() == FileTransfer.UPDATE_STATUS_APPLYING) {
                        sendProgress(100, TransferStatus.TransferStatusActivity.APPLYING, fileTransfer);
                    } else {
                        sendProgress(100, TransferStatus.TransferStatusActivity.DOWNLOADED, fileTransfer);
                    }
                    break;

                //other cases we ignore...
                default:
                    break;

            }
        }
        //Updated tracking variables to define the last sent update
        previousStatus = fileTransfer.getStatus();
        // This records the computed percent even when nothing was sent, so the next multiple-of-5
        // check compares against it.
        previouslySentValue = transferPercent(fileTransfer);
        previousPauseReason = fileTransfer.getPausedReason();
    }

    @Override
    public void downloadProgress(FileTransfer fileTransfer) {
        ALog.v("WatchTransfer: downloadProgress");

        sendCurrentProgress(fileTransfer);
    }

    @Override
    public void transferComplete(FileTransfer fileTransfer) {
        ALog.d("WatchTransfer: transferComplete called");
        getFileName();

        // Sends DOWNLOADED directly and leaves the tracking fields used by sendCurrentProgress
        // unchanged.
        sendProgress(100, TransferStatus.TransferStatusActivity.DOWNLOADED, fileTransfer);
    }

    /**
     * Sends status of an ongoing file transfer.
     *
     * @param percent The percentage to send
     */
    public abstract void sendProgress(int percent, TransferStatus.TransferStatusActivity statusValue, FileTransfer transfer);

}
