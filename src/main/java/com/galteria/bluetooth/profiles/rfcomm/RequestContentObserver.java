/*
 * Watches the requests content URI and its descendants, and forwards each pending request to the
 * phone over the RFCOMM link held by RfcommProfileWrapper. When a row changes, onChange reads the
 * row's message and status back through RequestsContract. It sends the message with
 * writeMessageToBluetooth3Connection and writes the outcome into the same row as successful or
 * failed. register must be called to start notifications, and unregister to stop them.
 */
package com.galteria.bluetooth.profiles.rfcomm;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.messages.files.ChunkRequest;
import com.galteria.server.RequestManager;
import com.galteria.server.request.RequestsContract;
import com.galteria.util.ALog;

public class RequestContentObserver extends ContentObserver {

    private RfcommProfileWrapper profileWrapper;
    private ContentResolver contentResolver;

    public RequestContentObserver(Handler handler, RfcommProfileWrapper profileWrapper, ContentResolver contentResolver) {
        super(handler);
        this.contentResolver = contentResolver;
        this.profileWrapper = profileWrapper;
    }

    public void register() {
        contentResolver.registerContentObserver(RequestsContract.Requests.CONTENT_URI, true, this);
    }

    public void unregister() {
        contentResolver.unregisterContentObserver(this);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return false;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        if (!selfChange) {
            ALog.d("Received a RequestDatabaseContentObserver onChange()");
            // Only rows still pending are sent, so a later notification for a row already marked
            // successful or failed does nothing.
            RequestsContract.Requests.MessageStatus messageStatus = RequestsContract.Requests.getMessage(contentResolver, uri);
            if (messageStatus.status == RequestsContract.Requests.STATUS_PENDING) {
                Message messageToSend = messageStatus.message;
                // A null message leaves the row pending, with no status written.
                if (messageToSend != null) {
                    boolean sendSuccess = false;
                    // A chunk request is resent inside a new message addressed to the phone, and
                    // any other message is sent only if it is already addressed to the phone.
                    // Anything else leaves sendSuccess false, and the row is marked failed. Two
                    // examples are a chunk request with a null file identifier and a message for
                    // another destination.
                    if (messageToSend.getPayload() instanceof ChunkRequest) {
                        ChunkRequest chunkRequest = (ChunkRequest) messageToSend.getPayload();
                        if (chunkRequest.getFileIdentifier() != null) {
                            Message message = new MessageBuilder().setDestination("phone").setPayload(chunkRequest).build();
                            sendSuccess = profileWrapper.writeMessageToBluetooth3Connection(message);
                        }
                    } else if ("phone".equals(messageToSend.getDestination())) {
                        ALog.d("Sending a message to the phone");
                        sendSuccess = profileWrapper.writeMessageToBluetooth3Connection(messageToSend);
                    }
                    if (sendSuccess) {
                        RequestManager.updateStatusForRequest(uri, RequestsContract.Requests.STATUS_SUCCESSFUL, contentResolver);
                    } else {
                        RequestManager.updateStatusForRequest(uri, RequestsContract.Requests.STATUS_FAILED, contentResolver);
                    }
                }
            }
        }
    }
}
