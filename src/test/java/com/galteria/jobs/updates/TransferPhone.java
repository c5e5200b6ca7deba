package com.galteria.jobs.updates;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.files.ChunkRequest;
import com.galteria.communication.messages.files.FileChunk;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.server.request.RequestsContract;
import com.galteria.stubs.WatchHost;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Test-side helper: plays the phone for the update jobs. It marks the classic link as connected and the
 * watch as charging (what the radio and the charger would report), reads the example messages and
 * answers the watch's ChunkRequest rows in the Requests provider with FileChunk messages.
 */
final class TransferPhone {
    private static final int CHUNK_SIZE = 5 * 1024;

    private final WatchHost host;
    private final Set<Long> seenRequests = new HashSet<>();

    TransferPhone(WatchHost host) {
        this.host = host;
    }

    /** Classic link up (pairing status 5, bluetooth3 connected) and a charging battery at 80%. */
    void connectAndCharge() {
        Context context = host.context();
        ContentResolver resolver = context.getContentResolver();
        BluetoothAdapter.getDefaultAdapter().enable();
        PairingProgress.updateStatus(PairingProgress.PAIRING_STATUS_PAIRED_TO_ANDROID_DEVICE, null, resolver);
        BluetoothStatus status = BluetoothStatus.bluetoothStatus(resolver);
        status.setBluetooth3ConnectionStatus(BluetoothStatus.CONNECTION_STATUS_BLUETOOTH3_CONNECTED);
        status.save(resolver);
        charging(true);
    }

    void charging(boolean charging) {
        WatchHost.battery(host.context(), 80, charging);
        WatchHost.idle();
    }

    static byte[] resource(String name) throws IOException {
        return Files.readAllBytes(Paths.get("examples", name));
    }

    /** Hands the message to the watch and lets its loopers and threads work. */
    void send(Message message) {
        host.receive(message);
        settle();
    }

    /** Runs the main and background loopers in rounds while the watch's other threads do their part. */
    static void settle() {
        for (int i = 0; i < 5; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException e) {
                    // a looper that has quit
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        WatchHost.idle();
    }

    /** ChunkRequests the watch queued since the last call, oldest first. */
    List<ChunkRequest> newChunkRequests() {
        List<ChunkRequest> requests = new ArrayList<>();
        Cursor cursor = host.context().getContentResolver().query(RequestsContract.Requests.CONTENT_URI,
                RequestsContract.Requests.getColumnProjection(), null, null, RequestsContract.Requests._ID + " ASC");
        try {
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(8);
                if (seenRequests.add(id)) {
                    Message message = Message.decodeFromSerialization(cursor.getBlob(2));
                    if (message != null && message.getPayload() instanceof ChunkRequest) {
                        requests.add((ChunkRequest) message.getPayload());
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return requests;
    }

    /** Waits up to about five seconds for the watch to ask for chunks. */
    List<ChunkRequest> awaitChunkRequests() {
        List<ChunkRequest> requests = newChunkRequests();
        for (int i = 0; i < 50 && requests.isEmpty(); i++) {
            settle();
            requests = newChunkRequests();
        }
        return requests;
    }

    static ChunkRequest request(String fileIdentifier, int startingByte) {
        ChunkRequest request = new ChunkRequest();
        request.setFileIdentifier(fileIdentifier);
        request.setRequestedStartingByte(startingByte);
        return request;
    }

    /** The FileChunk message the phone sends for a request: up to 5 KB from the asked offset. */
    static Message chunkFor(ChunkRequest request, byte[] file) {
        FileChunk chunk = new FileChunk();
        chunk.setFileIdentifier(request.getFileIdentifier());
        chunk.setStartingByte(request.getRequestedStartingByte());
        chunk.setFileSource("Android");
        int start = request.getRequestedStartingByte();
        chunk.setBytes(start < file.length
                ? Arrays.copyOfRange(file, start, Math.min(file.length, start + CHUNK_SIZE)) : null);
        // The same JSON line form as the examples, decoded by the watch's own decoding.
        return Message.jsonDecode("{\"destination\":\"watch\",\"payload\":" + chunk.jsonEncode() + "}");
    }

    /** Answers the watch's chunk requests until the chunk holding the file's end is sent; returns the offsets asked. */
    List<Integer> serve(byte[] file) {
        List<Integer> offsets = new ArrayList<>();
        boolean endSent = false;
        while (!endSent) {
            List<ChunkRequest> requests = awaitChunkRequests();
            if (requests.isEmpty()) {
                break;
            }
            for (ChunkRequest request : requests) {
                offsets.add(request.getRequestedStartingByte());
                send(chunkFor(request, file));
                endSent |= request.getRequestedStartingByte() + CHUNK_SIZE >= file.length;
            }
        }
        settle();
        return offsets;
    }
}
