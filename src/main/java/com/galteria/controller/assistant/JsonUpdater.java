/*
 * Downloads a JSON data file through the Updater base class. jsonUpdateAvailable hands the
 * update's metadata to processUpdate. The base class then uses getFileName,
 * getIncomingFileDestination and transferType to run the transfer. When the file has fully
 * arrived, processFile tells JsonDataManager that the identifier's data changed on disk and
 * deletes the transfer record.
 */
package com.galteria.controller.assistant;

import android.content.Context;

import com.galteria.communication.messages.files.TransferStatus;
import com.galteria.communication.messages.olio_updates.JsonFileUpdate;
import com.galteria.controller.Updater;
import com.galteria.data.object.transfer.FileTransfer;
import com.galteria.olios.model.JsonDataManager;
import com.galteria.util.ALog;

import java.io.Serializable;

public class JsonUpdater extends Updater implements Serializable {
    private static final long serialVersionUID = 1343681L;
    public void jsonUpdateAvailable(JsonFileUpdate event) {
        ALog.d("New jsonupdateavailable");
        super.processUpdate(event.getMetadata());
    }

    /**
     * Supplies the identifier that serves as both the file name and the key reported to
     * JsonDataManager.
     */
    JsonFileUpdate data;

    public JsonUpdater(Context context,JsonFileUpdate data) {
        super(context);
        this.data = data;
    }

    @Override
    public void sendProgress(int progress, TransferStatus.TransferStatusActivity status, FileTransfer fileTransfer) {
    }

    @Override
    public void processFile(FileTransfer file) {
        ALog.d("Got the whole json file");
        JsonDataManager.getInstance().dataUpdatedOnDisk(data.getIdentifier());
        // The record is removed only after the data manager has been notified.
        file.removeTransfer(getContext().getContentResolver());
    }

    @Override
    public String getFileName() {
        return data.getIdentifier();
    }

    @Override
    public void didStartDownload(FileTransfer fileTransfer) {

    }


    @Override
    public String getIncomingFileDestination() {
        String filePath = JsonDataManager.getInstance().jsonDirectory().toString();
        ALog.d("filePath in jsonupdater: " + filePath);
        return filePath;
    }

    @Override
    public int transferType() {
        return 5;
    }
}
