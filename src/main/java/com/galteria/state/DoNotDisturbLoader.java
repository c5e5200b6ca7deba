/*
 * Loads the do-not-disturb record through its context's content resolver and reports
 * DoNotDisturb.TYPE_NAME as its record type.
 */
package com.galteria.state;

import android.content.Context;

import com.galteria.olios.model.record.AsyncSerializedRecordLoader;

public class DoNotDisturbLoader extends AsyncSerializedRecordLoader<DoNotDisturb> {

    public DoNotDisturbLoader(Context context) {
        super(context);
    }

    @Override
    public String getType() {
        return DoNotDisturb.TYPE_NAME;
    }

    @Override
    public DoNotDisturb loadInBackground() {
        return DoNotDisturb.get(getContext().getContentResolver());
    }
}
