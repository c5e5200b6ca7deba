/*
 * Loads the WatchUi record off the main thread by its type name, logging a debug line first.
 * Because WatchUi.get does not substitute a default, the loaded result can be null.
 */
package com.galteria.data.object.unit.ui;

import android.content.Context;

import com.galteria.olios.model.record.AsyncSerializedRecordLoader;
import com.galteria.util.ALog;

public class WatchUiLoader extends AsyncSerializedRecordLoader<WatchUi>
{
    public WatchUiLoader(Context context) { super(context); }

    @Override
    public WatchUi loadInBackground()
    {
        ALog.d("Loading watchUI in background");
        return WatchUi.get(getContext().getContentResolver());
    }

    @Override
    public String getType()
    {
        return WatchUi.TYPE_NAME;
    }
}
