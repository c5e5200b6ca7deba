/*
 * Handles messages carrying a JsonFileUpdate. It looks up the existing transfer for the update's
 * identifier and starts a JsonUpdater download unless a finished transfer already matches the
 * update's MD5 hash. register and unregister do nothing.
 */
package com.galteria.controller.assistant;

import android.content.Context;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.communication.messages.olio_updates.JsonFileUpdate;
import com.galteria.data.object.transfer.FileTransfer;

public class SettingsUpdate implements MessageHandler{

    public SettingsUpdate(){

    }

    @Override
    public boolean canHandle(Message message) {
        return message.getPayload() instanceof JsonFileUpdate;
    }

    @Override
    public void handle(Context context, Message message) {

        JsonFileUpdate update = (JsonFileUpdate) message.getPayload();
        String identifyer = update.getIdentifier();
        // Returns null when no transfer exists for this identifier, which always leads to a
        // download.
        FileTransfer transfer  = FileTransfer.transferForFileIdentifier(identifyer,context.getContentResolver());

        // Start a new download unless a completed, verified copy with the same hash is already present
        if(transfer == null || transfer.getActualHash() == null
                || transfer.getStatus() != FileTransfer.STATUS_FINISHED
                || transfer.getUpdateStatus() != 4 ||
                !transfer.getActualHash().equals(update.getMetadata().getMd5Hash())){
            // Example: a finished transfer whose stored hash differs from the new metadata's MD5
            // starts a fresh updater.
            JsonUpdater updater = new JsonUpdater(context,update);
            updater.jsonUpdateAvailable(update);
        }
    }

    @Override
    public void register(){

    }

    @Override
    public void unregister(){

    }
}
