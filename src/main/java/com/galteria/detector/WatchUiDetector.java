/*
 * Copies the watch UI's watch-face mode into the current look. register adds this object as a
 * listener on WatchUiLoader and starts it, and each completed load writes the mode's string into
 * the "format" column at the CurrentLook content URI. update is empty and all three scheduling
 * methods return null or false, so loader callbacks do all the work.
 */
package com.galteria.detector;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Loader;

import com.galteria.data.object.unit.ui.WatchUi;
import com.galteria.data.object.unit.ui.WatchUiLoader;
import com.galteria.looks.LooksContract;
import com.galteria.olios.detector.ManagedDetector;
import com.galteria.util.ALog;

public class WatchUiDetector implements ManagedDetector, Loader.OnLoadCompleteListener<WatchUi> {

    Context context;

    WatchUiLoader loader;

    public WatchUiDetector(Context context) {
        this.context = context;
        this.loader = new WatchUiLoader(context);
    }

    @Override
    public void onLoadComplete(Loader<WatchUi> loader, WatchUi watchUi) {
        // Sized for the single "format" value written below.
        ContentValues values = new ContentValues(1);
        ContentResolver cr = context.getContentResolver();

        // Any exception, including a null watchUi or a null mode, is logged and swallowed, so a
        // failed load leaves the stored format as it was.
        try {
            ALog.d("WatchUiDetector: Setting new format: %s", watchUi.getWatchFaceMode().toString());
            values.put("format", watchUi.getWatchFaceMode().toString());
            // No selection or arguments are passed, so which rows change is left to the provider
            // for that URI.
            cr.update(LooksContract.CurrentLook.CONTENT_URI, values, null, null);
        } catch (Exception e) {
            ALog.e("Error setting watchface mode.", e);
        }
    }

    @Override
    public void register() {
        // Listener id 0. Loads arrive through onLoadComplete on this object.
        loader.registerListener(0, this);
        loader.startLoading();
    }

    @Override
    public void unregister() {
        // Steps run in reverse of register: the listener is removed first, then loading stops.
        loader.unregisterListener(this);
        loader.stopLoading();
    }

    @Override
    public void onDisconnect() {
    }

    @Override
    public void update() {
    }

    @Override
    public Long updateFrequency() {
        return null;
    }

    @Override
    public boolean updateOnReconnect() {
        return false;
    }

    @Override
    public boolean shouldUpdate() {
        return false;
    }
}
