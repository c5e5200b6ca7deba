/*
 * Loads one Unit by unit id through Unit.get in loadInBackground, so the result is never null: a
 * missing record gives a new Unit carrying that id.
 */
package com.galteria.state;

import android.content.Context;

import com.galteria.olios.model.record.AsyncSerializedRecordLoader;
import com.galteria.util.ALog;

public class UnitLoader extends AsyncSerializedRecordLoader<Unit> {
    String unitId;

    public UnitLoader(Context context, String unitId) {
        super(context);
        this.unitId = unitId;
    }

    /**
     * Same type name Unit stores its records under.
     */
    @Override
    public String getType() {
        return Unit.TYPE_NAME;
    }

    @Override
    public Unit loadInBackground() {
        ALog.d("LooksActivity: asset: Loading unit in background");
        return Unit.get(getContext().getContentResolver(), unitId);
    }
}
