package com.galteria.jobs.updates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;

import com.galteria.communication.filetransfer.Utilities;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.files.ChunkRequest;
import com.galteria.data.object.analytics.AnalyticsLog;
import com.galteria.data.object.transfer.FileTransfer;
import com.galteria.filetransfer.WatchTransferManager;
import com.galteria.stubs.WatchHost;
import com.galteria.stubs.WatchRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** The rules the transfers rest on: where an interrupted transfer resumes, and what a wrong md5 does. */
@RunWith(WatchRunner.class)
public class TransferFaultsTest {
    private WatchHost host;
    private TransferPhone phone;
    private ContentResolver resolver;

    @Before
    public void start() {
        host = WatchHost.start();
        phone = new TransferPhone(host);
        phone.connectAndCharge();
        resolver = host.context().getContentResolver();
    }

    private static File olio(String path) {
        return new File(Environment.getExternalStorageDirectory(), "olio/" + path);
    }

    private static Message imageUpdate(String id, int length, String md5) {
        return Message.jsonDecode("{\"destination\":\"watch\",\"payload\":{\"type\":\"ImageUpdate\",\"fileMetadata\":"
                + "{\"type\":\"FileMetadata\",\"fileIdentifier\":\"" + id + "\",\"source\":\"phone\",\"fileLength\":"
                + length + ",\"md5Hash\":\"" + md5 + "\"}}}");
    }

    private static int single(List<ChunkRequest> requests) {
        assertEquals(1, requests.size());
        return requests.get(0).getRequestedStartingByte();
    }

    /**
     * A transfer paused by the charger being unplugged asks, once plugged in again, for the chunk after the
     * last one written (not byte 0, not a skipped one); a stale chunk for an old offset is dropped unwritten.
     */
    @Test
    public void interruptedTransferResumesAtNextChunk() throws Exception {
        byte[] file = new byte[12000];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 31 % 251);
        }
        String id = "resume.png";
        phone.send(imageUpdate(id, file.length, Utilities.md5Hash(file)));

        assertEquals(0, single(phone.awaitChunkRequests()));
        phone.send(TransferPhone.chunkFor(TransferPhone.request(id, 0), file));
        assertEquals(5120, single(phone.awaitChunkRequests()));

        // Unplugged before the phone answers: the transfer pauses (status 3, reason 1 not charging).
        phone.charging(false);
        TransferPhone.settle();
        FileTransfer paused = FileTransfer.transferForFileIdentifier(id, resolver);
        assertEquals(FileTransfer.STATUS_PAUSED, paused.getStatus());
        assertEquals(FileTransfer.PAUSED_REASON_NOT_ON_CHARGER, paused.getPausedReason());
        assertEquals(5120, paused.getBytesTransferred());
        assertTrue(phone.newChunkRequests().isEmpty());

        // Plugged in again: it resumes with the next chunk.
        phone.charging(true);
        List<ChunkRequest> resumed = phone.awaitChunkRequests();
        assertEquals(5120, single(resumed));
        assertEquals(1, FileTransfer.transferForFileIdentifier(id, resolver).getStatus());

        // A stale chunk for byte 0 arriving now is dropped: nothing written, nothing new asked.
        phone.send(TransferPhone.chunkFor(TransferPhone.request(id, 0), file));
        assertEquals(5120, WatchTransferManager.getFileHandle(id, host.context()).length());
        assertTrue(phone.newChunkRequests().isEmpty());

        phone.send(TransferPhone.chunkFor(resumed.get(0), file));
        List<Integer> rest = phone.serve(file);
        assertEquals(10240, (int) rest.get(0));
        assertArrayEquals(file, Files.readAllBytes(olio("images/image.png").toPath()));
        assertNull(FileTransfer.transferForFileIdentifier(id, resolver));
    }

    /**
     * A transfer cut by the watch restarting (service stopped and started again, link down at start) asks,
     * once the phone is back, for the chunk after the last one written.
     */
    @Test
    public void transferInterruptedByRestartResumesAtNextChunk() throws Exception {
        byte[] file = new byte[7000];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 17 % 253);
        }
        String id = "restart.png";
        phone.send(imageUpdate(id, file.length, Utilities.md5Hash(file)));
        assertEquals(0, single(phone.awaitChunkRequests()));
        phone.send(TransferPhone.chunkFor(TransferPhone.request(id, 0), file));
        assertEquals(5120, single(phone.awaitChunkRequests()));

        host.stop();
        host = WatchHost.start();
        phone = new TransferPhone(host);
        phone.newChunkRequests();
        TransferPhone.settle();
        assertEquals(3, FileTransfer.transferForFileIdentifier(id, resolver).getStatus());

        phone.connectAndCharge();
        List<Integer> offsets = phone.serve(file);
        assertEquals(5120, (int) offsets.get(0));
        assertArrayEquals(file, Files.readAllBytes(olio("images/image.png").toPath()));
    }

    /**
     * A firmware download whose bytes do not match the announced md5 is rejected: transfer row and temp file
     * removed, nothing moved to the firmware folder or unzipped, HASH_MISMATCH reported, no reboot.
     */
    @Test
    public void badMd5RejectsFileAndReportsFailure() throws Exception {
        byte[] firmware = TransferPhone.resource("updates-files/firmware-olio-model-one-1.10.230.zip");
        String id = "firmware-bad.zip";
        phone.send(Message.jsonDecode("{\"destination\":\"watch\",\"payload\":{\"type\":\"FirmwareUpdate\","
                + "\"name\":\"olio-model-one\",\"version\":\"1.10.230\",\"fileMetadata\":{\"type\":\"FileMetadata\","
                + "\"fileIdentifier\":\"" + id + "\",\"source\":\"phone\",\"fileLength\":" + firmware.length
                + ",\"md5Hash\":\"00000000000000000000000000000000\"}}}"));
        phone.serve(firmware);

        assertNull(FileTransfer.transferForFileIdentifier(id, resolver));
        assertFalse(WatchTransferManager.getFileHandle(id, host.context()).exists());
        assertFalse(olio("firmware_updates/software-update-olio-model-one.zip").exists());
        assertFalse(olio("firmware_updates_apply").exists());
        boolean reported = false;
        for (AnalyticsLog log : AnalyticsLog.logsOfType(AnalyticsLog.INSTANTANEOUS_SOFTWARE_UPDATE_TAG, resolver)) {
            reported |= log.getLogLine().contains("HASH_MISMATCH");
        }
        assertTrue(reported);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        PowerManager power = (PowerManager) host.context().getSystemService(Context.POWER_SERVICE);
        assertEquals(0, shadowOf(power).getTimesRebooted());
    }
}
