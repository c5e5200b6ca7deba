/*
 * Reads every firmware change record through the context's content resolver and walks them by
 * version, checking each version against a map of FirmwareUpdater objects. The constructor must
 * run first, since it stores the resolver and creates the empty map.
 */
package com.galteria.controller.unit;

import android.content.ContentResolver;
import android.content.Context;

import com.galteria.data.object.unit.FirmwareChange;

import java.util.HashMap;
import java.util.List;

public class FirmwareUpdateManager {

    Context context;
    ContentResolver contentResolver;

    /**
     * Keyed by firmware version string, so one updater at most per version.
     */
    HashMap<String, FirmwareUpdater> updaters;

    public FirmwareUpdateManager(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();

        updaters = new HashMap<String, FirmwareUpdater>();
    }

    public void monitorFirmwareDownloads() {
        List<FirmwareChange> firmwareChanges = FirmwareChange.allFirmwareChanges(contentResolver);
        for (FirmwareChange firmwareChange : firmwareChanges) {
            String version = firmwareChange.getVersion();

            if (!updaters.containsKey(version)) {

            }
        }
        if (firmwareChanges.size() > 0) {
            FirmwareChange firmwareChange = firmwareChanges.get(0);
        }
    }

}
