/*
 * Loads the TimeZones record off the main thread through the async record loader, identifying it
 * by its type name. Because TimeZones.get substitutes an empty record, the result is never null.
 */
package com.galteria.data.object.unit.ui;

import android.content.Context;

import com.galteria.olios.model.record.AsyncSerializedRecordLoader;

public class TimeZonesLoader
        extends AsyncSerializedRecordLoader<TimeZones>
{
    public TimeZonesLoader(Context context)
    {
        super(context);
    }

    @Override
    public String getType()
    {
        return TimeZones.TYPE_NAME;
    }

    @Override
    public TimeZones loadInBackground()
    {
        return TimeZones.get(getContext().getContentResolver());
    }
}
