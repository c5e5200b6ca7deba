/*
 * Builds WatchUi payloads from a face mode and a version number. Each build() makes a new WatchUi,
 * and values left unset stay null and 0. WatchUi.getDefaultObject uses it for its analog, version
 * 0 default.
 */
package com.galteria.data.object.unit.ui;

public class WatchUiBuilder
{
    private WatchUi.WatchFaceMode watchFaceMode;
    private int versionNumber;

    private WatchUiBuilder() { }

    public static WatchUiBuilder aWatchUi()
    {
        return new WatchUiBuilder();
    }

    public WatchUiBuilder setWatchFaceMode(WatchUi.WatchFaceMode watchFaceMode)
    {
        this.watchFaceMode = watchFaceMode;
        return this;
    }

    public WatchUiBuilder setVersionNumber(int versionNumber)
    {
        this.versionNumber = versionNumber;
        return this;
    }

    public WatchUi build()
    {
        WatchUi watchUi = new WatchUi();
        watchUi.setWatchFaceMode(watchFaceMode);
        watchUi.setVersionNumber(versionNumber);
        return watchUi;
    }
}
