package com.galteria.bluetooth.message_handlers;

import android.content.Context;
import android.os.Handler;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.files.FileChunk;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.filetransfer.WatchTransferManager;
import com.galteria.util.ALog;

import java.lang.ref.WeakReference;

public class FileChunkHandler implements MessageHandler {

    /**
     * Held weakly so this handler does not keep the transfer manager alive. Once it is collected,
     * handle logs and drops chunks.
     */
    private final WeakReference<WatchTransferManager> mTransferManager;
    // Allows the TransferManager's methods to be called from this handler's thread.
    private final Handler mParentHandler;

    public FileChunkHandler(WatchTransferManager transferManager, Handler parentHandler) {
        // WeakReference should prevent memory leaks, but hopefully the updater will always have
        // this object reference at the moment it is needed.
        mTransferManager = new WeakReference<>(transferManager);
        mParentHandler = parentHandler;
    }

    @Override
    public boolean canHandle(Message message) {
        return message.getPayload() instanceof FileChunk;
    }

    @Override
    public void handle(Context context, Message message) {
        ALog.d("FileChunkHandler.handle");
        // Copied once into a strong local so the manager cannot be collected between the null
        // check and the posted call.
        final WatchTransferManager watchTransferManager = mTransferManager.get();

        if (watchTransferManager == null) {
            ALog.e("No TransferManager");
        } else {
            // Posts to one Handler run in the order queued, so chunks reach the manager in arrival
            // order.
            final FileChunk chunk = (FileChunk) message.getPayload();

            // Call TransferManager from the parent handler's thread so we don't have to worry
            // about thread safety issues.
            mParentHandler.post(new Runnable() {
                @Override
                public void run() {
                    watchTransferManager.receivedFileChunk(chunk);
                }
            });
        }
    }

    @Override
    public void register() {
// right now there is no register functionality to test
    }

    @Override
    public void unregister() {
// right now there is no unregister functionality to test
    }
}
