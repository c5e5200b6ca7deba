/*
 * Handles a firmware profile announced by the server in two steps. First it looks up any transfer
 * for the same file identifier. If that transfer is observed by a FirmwareUpdater whose firmware
 * name or version differs from the announced one, or the transfer's expected hash differs from the
 * announced MD5, the transfer is removed and the removal is logged. Second, it compares the build
 * number parsed from the announced version with the build of the current device software. It
 * starts a new FirmwareUpdater when the server's build is higher or when the firmware names
 * differ.
 */
package com.galteria.bluetooth.message_handlers;

import android.content.ContentResolver;
import android.content.Context;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.controller.unit.FirmwareUpdater;
import com.galteria.data.object.analytics.AnalyticsLog;
import com.galteria.data.object.transfer.FileTransfer;
import com.galteria.data.object.unit.FirmwareProfile;
import com.galteria.state.CurrentDevice;
import com.galteria.util.ALog;
import com.galteria.util.SharedUtils;

import java.util.Objects;

public class FirmwareProfileHandler implements MessageHandler {

    @Override
    public boolean canHandle(Message message) {
        return message.getPayload() instanceof FirmwareProfile;
    }

    @Override
    public void handle(Context context, Message message) {
        ALog.d("WatchTransfer: FirmwareProfileHandler.handle");
        FirmwareProfile firmwareProfile = (FirmwareProfile) message.getPayload();
        ContentResolver contentResolver = context.getContentResolver();

        // Finds an existing transfer by the file identifier in the profile's metadata; null means
        // no transfer for this file is known.
        FileTransfer transfer = FileTransfer.transferForFileIdentifier(firmwareProfile.getFileMetadata().getFileIdentifier(), contentResolver);

        // Save new version
        final String newVersion = firmwareProfile.getVersion();
        final String newName = firmwareProfile.getName();
        final String newHash = firmwareProfile.getFileMetadata().getMd5Hash();
        // Parses the announced version into a build number so it can be compared as an integer
        // with the device's build further down.
        final int newVersionBuild = SharedUtils.getBuildNumberFromVersionString(firmwareProfile.getVersion());
        if (transfer != null) {
            // Only transfers whose observer is a FirmwareUpdater are checked; any other observer,
            // or none, leaves the transfer in place.
            Object observer = transfer.getObserver();

            // Check that the currently downloading firmware is what was sent by the server;
            // if the name, version or hash differ, the transfer is removed.
            if (observer instanceof FirmwareUpdater) {
                FirmwareUpdater firmwareUpdater = (FirmwareUpdater) observer;
                String c_buildName = firmwareUpdater.getFirmwareName();
                String c_updVersionName = firmwareUpdater.getFirmwareVersion();
                // The hash is taken from the transfer record, while the name and version come from
                // the observing updater.
                String c_updVersionHash = transfer.getExpectedHash();
                ALog.d("WatchTransfer: Firmware available: newName: %s, transferName: %s, newVersion: %s, transferVersion: %s, newHash: %s, transferHash: %s", newName, c_buildName, newVersion, c_updVersionName, newHash, c_updVersionHash);
                // All three values must match to keep the transfer, and Objects.equals treats two
                // nulls as equal; for example, the same name and version with a different hash
                // still removes it.
                if (!(Objects.equals(c_buildName, newName) && Objects.equals(c_updVersionName, newVersion) && Objects.equals(c_updVersionHash, newHash))) {
                    ALog.d("WatchTransfer: FirmwareVersion is different than the currently downloading version. Remove.");
                    // The observer is read again after removal, and the analytics entry is written
                    // only when that read returns an updater.
                    transfer.removeTransfer(contentResolver);

                    // Log the removed transfer when a FirmwareUpdater is attached to it
                    FirmwareUpdater updater = (FirmwareUpdater) transfer.getObserver();
                    if (updater != null) {
                        AnalyticsLog.logInstantaneousSwUpdateStatus(System.currentTimeMillis(), CurrentDevice.getSoftwareVersion(), updater.getFirmwareName(), updater.getFirmwareVersion(),
                                transfer.getUpdateStatus(), transfer.getStatus(), "REMOVED", transfer.getBytesTransferred(),
                                transfer.getFileSize(), contentResolver);
                    }
                }
            }
        }

        // For example, a device build of 120 and a server build of 121 start a download; 121
        // against 121 starts one only if the watch profile's firmware name differs from the
        // announced name.
        int phoneVersion = SharedUtils.getBuildNumberFromVersionString(CurrentDevice.getSoftwareVersion());
        ALog.d("WatchTransfer: FirmwareProfileHandler: serverVersion: %d watchVersion: %d", newVersionBuild, phoneVersion);
        // Also start the update if the server has the same build version but a different name
        if (phoneVersion < newVersionBuild || !Objects.equals(CurrentDevice.getWatchProfile().getFirmwareName(), newName) ) {
            ALog.d("WatchTransfer: start downloading");
            // New firmware available, start downloading
            FirmwareUpdater firmwareUpdater = new FirmwareUpdater(context);
            // A new updater is created for each download start and receives the whole profile.
            firmwareUpdater.firmwareAvailable(firmwareProfile);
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
