/*
 * Fluent builder for ComplicationsSettings that keeps a list reference and a version number and
 * passes both to a new payload in build.
 */
package com.galteria.data.object.unit.ui.complication;

import java.util.ArrayList;

public class ComplicationsSettingsBuilder {
    ArrayList<ComplicationSettings> complications;
    int versionNumber;

    private ComplicationsSettingsBuilder() {
    }

    public static ComplicationsSettingsBuilder aComplicationsSettings() {
        return new ComplicationsSettingsBuilder();
    }

    public ComplicationsSettingsBuilder setComplications(ArrayList<ComplicationSettings> complications) {
        this.complications = complications;
        return this;
    }

    public ComplicationsSettingsBuilder setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
        return this;
    }

    /**
     * The list is handed over as it is, so the payload and this builder share it; versionNumber
     * stays 0 unless it is set.
     */
    public ComplicationsSettings build() {
        ComplicationsSettings complicationsSettings = new ComplicationsSettings();
        complicationsSettings.setComplications(this.complications);
        complicationsSettings.setVersionNumber(this.versionNumber);
        return complicationsSettings;
    }
}
