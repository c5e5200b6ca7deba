/*
 * Receives image files through the Updater base class. The metadata from an ImageUpdate goes to
 * processUpdate, the file is stored as image.png in an "images" folder, and processFile shows a
 * short toast and removes the transfer record. Progress reports and download-start events are
 * ignored.
 */
package com.galteria.controller.unit;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.galteria.bluetoothancs.R;
import com.galteria.communication.messages.files.TransferStatus;
import com.galteria.communication.messages.olio_updates.ImageUpdate;
import com.galteria.controller.Updater;
import com.galteria.data.object.transfer.FileTransfer;
import com.galteria.util.ALog;

import java.io.File;

public class ImageUpdater extends Updater {

    public ImageUpdater(Context mContext) {
        super(mContext);
    }

    public void imageUpdateAvailable(ImageUpdate imageUpdate) {
        super.processUpdate(imageUpdate.getFileMetadata());
    }

    @Override
    public String getIncomingFileDestination() {
        String storageDirectory = Environment.getExternalStorageDirectory() + File.separator + getContext().getResources().getString(R.string.base_file_directory) + File.separator + "images" + File.separator;
        ALog.v("Destination directory: " + storageDirectory);
        return storageDirectory;
    }

    @Override
    public String getFileName() {
        // The file name is fixed, so every image transfer targets the same path inside the images
        // folder.
        return "image.png";
    }

    @Override public void sendProgress(int progress, TransferStatus.TransferStatusActivity status, FileTransfer fileTransfer) {

    }

    @Override public void processFile(FileTransfer fileTransfer) {
        Toast.makeText(getContext(), "Received a new image", Toast.LENGTH_SHORT).show();
        // Removing the record right after the toast means each finished image is handled only
        // once.
        fileTransfer.removeTransfer(getContext().getContentResolver());
    }

    @Override
    public int transferType() {
        // Type code for image transfers; FirmwareUpdater returns 1.
        return 4;
    }

    @Override
    public void didStartDownload(FileTransfer fileTransfer) {
        // nothing
    }
}
