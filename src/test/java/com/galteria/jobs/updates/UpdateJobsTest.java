package com.galteria.jobs.updates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;

import com.galteria.communication.filetransfer.Utilities;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.messages.olio_updates.ImageUpdate;
import com.galteria.communication.messages.olio_updates.JsonFileUpdate;
import com.galteria.communication.messages.olio_updates.UiUpdate;
import com.galteria.communication.notifications.new_notifications.RemoteActions.RemoteAction;
import com.galteria.data.object.transfer.FileTransfer;
import com.galteria.data.object.unit.FirmwareProfile;
import com.galteria.data.object.unit.SoftwarePackage;
import com.galteria.data.object.unit.SoftwareProfile;
import com.galteria.looks.LooksContract;
import com.galteria.olios.model.JsonDataManager;
import com.galteria.stubs.Phone;
import com.galteria.stubs.WatchHost;
import com.galteria.stubs.WatchRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** One test per update job: the phone's messages from examples/updates.jsonl handed to the started service. */
@RunWith(WatchRunner.class)
@Config(shadows = InstallerSession.class)
public class UpdateJobsTest {
    private WatchHost host;
    private TransferPhone phone;
    private ContentResolver resolver;

    @Before
    public void start() throws Exception {
        // The device's installed firmware, as the watch keeps it on storage.
        olio("").mkdirs();
        Files.write(olio("firmware_update_latest.txt").toPath(), "1.10.220,olio-model-one\n".getBytes(StandardCharsets.UTF_8));
        host = WatchHost.start();
        phone = new TransferPhone(host);
        phone.connectAndCharge();
        resolver = host.context().getContentResolver();
        InstallerSession.commits = 0;
    }

    private static File olio(String path) {
        return new File(Environment.getExternalStorageDirectory(), "olio/" + path);
    }

    private static <T extends MessagePayload> List<Message> examples(Class<T> type) throws Exception {
        List<Message> found = Phone.examples("updates.jsonl", type);
        assertTrue("no " + type.getSimpleName() + " example", !found.isEmpty());
        return found;
    }

    /** File metadata (in an ImageUpdate) starts a transfer, chunks land in a file whose md5 is checked. */
    @Test
    public void fileTransferLandsVerifiedFileOnDisk() throws Exception {
        byte[] image = TransferPhone.resource("updates-files/image-20260101.png");
        Message update = examples(ImageUpdate.class).get(0);
        String id = ((ImageUpdate) update.getPayload()).getFileMetadata().getFileIdentifier();

        phone.send(update);
        List<Integer> offsets = phone.serve(image);

        assertEquals(0, (int) offsets.get(0));
        File landed = olio("images/image.png");
        assertArrayEquals(image, Files.readAllBytes(landed.toPath()));
        assertEquals(((ImageUpdate) update.getPayload()).getFileMetadata().getMd5Hash(),
                Utilities.md5Hash(Files.readAllBytes(landed.toPath())));
        assertNull(FileTransfer.transferForFileIdentifier(id, resolver));
    }

    /** A FirmwareProfile downloads the firmware zip from the phone, unzips it and asks for a reboot. */
    @Test
    public void firmwareProfileDownloadsUnzipsAndReboots() throws Exception {
        Message profile = examples(FirmwareProfile.class).get(0);

        phone.send(profile);
        phone.serve(TransferPhone.resource("updates-files/firmware-olio-model-one-1.10.230.zip"));

        assertTrue(olio("firmware_updates/software-update-olio-model-one.zip").exists());
        assertTrue(olio("firmware_updates_apply/update.bin").exists());
        PowerManager power = (PowerManager) host.context().getSystemService(Context.POWER_SERVICE);
        assertEquals(0, shadowOf(power).getTimesRebooted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(1, shadowOf(power).getTimesRebooted());
    }

    /** A SoftwarePackage (or SoftwareProfile) downloads the apk, the old app is uninstalled, the new one installed, its UI started. */
    @Test
    public void softwarePackageInstallsThroughPackageInstaller() throws Exception {
        phone.send(examples(SoftwarePackage.class).get(0));
        // The profile offers the same package again: it joins the transfer already queued, no second download.
        phone.send(examples(SoftwareProfile.class).get(0));
        assertEquals(1, phone.serve(TransferPhone.resource("updates-files/experiments-2.0.1.apk")).size());

        // The old app is uninstalled first; the system answers (not installed), then the new one is installed.
        ShadowPackageInstaller installer = shadowOf(host.context().getPackageManager().getPackageInstaller());
        assertNotNull(installer.getLastUninstalledStatusReceiver("com.galteria.experiments"));
        assertEquals(1, InstallerSession.commits);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("com.galteria.experiments.ViewPagerActivity", started.getComponent().getClassName());
    }

    /** A UiUpdate unzips a look and makes it the current look; an ImageUpdate stores the image. */
    @Test
    public void uiAndImageUpdatesLandAndSetCurrentLook() throws Exception {
        phone.send(examples(UiUpdate.class).get(0));
        phone.serve(TransferPhone.resource("updates-files/ui-model1-test.zip"));

        assertTrue(olio("looks/Model1_Test/look.json").exists());
        assertTrue(olio("looks/Model1_Test/background.png").exists());
        assertEquals("Model1_Test", currentLook());

        phone.send(examples(ImageUpdate.class).get(0));
        phone.serve(TransferPhone.resource("updates-files/image-20260101.png"));
        assertTrue(olio("images/image.png").exists());
        assertTrue(ShadowToast.showedToast("Received a new image"));
    }

    private String currentLook() {
        Cursor cursor = resolver.query(LooksContract.CurrentLook.CONTENT_URI, null, null, null, null);
        try {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(cursor.getColumnIndexOrThrow(LooksContract.CurrentLook.COLUMN_NAME_NAME));
        } finally {
            cursor.close();
        }
    }

    /** A JsonFileUpdate downloads the settings file and JsonDataManager serves the new values. */
    @Test
    public void settingsJsonFileUpdateReachesJsonDataManager() throws Exception {
        Message update = examples(JsonFileUpdate.class).get(0);
        String id = ((JsonFileUpdate) update.getPayload()).getIdentifier();

        phone.send(update);
        phone.serve(TransferPhone.resource("updates-files/" + id));

        assertTrue(olio("settings/" + id).exists());
        assertEquals(2, JsonDataManager.getInstance().data(id).getInt("version"));
        assertNull(FileTransfer.transferForFileIdentifier(id, resolver));
    }

    /** A batch clears a table, deletes a file and reboots; DeleteDatabaseFiles empties the database folder. */
    @Test
    public void remoteActionsRun() throws Exception {
        // A transfer under way, for the batch to clear from the file_transfers table.
        Message image = examples(ImageUpdate.class).get(0);
        phone.send(image);
        String id = ((ImageUpdate) image.getPayload()).getFileMetadata().getFileIdentifier();
        assertNotNull(FileTransfer.transferForFileIdentifier(id, resolver));
        File log = olio("logs/watch.log");
        log.getParentFile().mkdirs();
        assertTrue(log.createNewFile());
        // DeleteDatabaseFiles names the app's database folder relative to the process's working directory
        // ("/" on the watch); here that is the project directory.
        File top = new File("data");
        boolean topExisted = top.exists();
        File databases = new File("data/data/com.galteria.bluetoothancs/databases");
        databases.mkdirs();
        assertTrue(new File(databases, "old.db").createNewFile());
        try {
            String storage = Environment.getExternalStorageDirectory().getPath();
            for (String line : Phone.exampleLines("updates.jsonl")) {
                if (Message.jsonDecode(line).getPayload() instanceof RemoteAction) {
                    // The watch's external storage is /sdcard; here it is Robolectric's.
                    phone.send(Message.jsonDecode(line.replace("/sdcard", storage)));
                }
            }
            for (int i = 0; i < 20 && shadowOf(power()).getTimesRebooted() < 2; i++) {
                TransferPhone.settle();
            }

            assertNull(FileTransfer.transferForFileIdentifier(id, resolver));
            assertFalse(log.exists());
            assertEquals(0, databases.list().length);
            assertEquals(2, shadowOf(power()).getTimesRebooted());
        } finally {
            new File(databases, "old.db").delete();
            if (!topExisted) {
                Utilities.deleteDirectory(top.getPath());
            }
        }
    }

    private PowerManager power() {
        return (PowerManager) host.context().getSystemService(Context.POWER_SERVICE);
    }
}
