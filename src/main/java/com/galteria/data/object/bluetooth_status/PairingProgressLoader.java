/*
 * Loads the stored pairing state through PairingProgress.pairingProgress in the
 * AsyncRecordLoader's background work, and reports the same table URI that PairingProgress saves
 * to.
 */
package com.galteria.data.object.bluetooth_status;

import android.content.Context;
import android.net.Uri;

import com.galteria.olios.model.record.AsyncRecordLoader;

public class PairingProgressLoader extends AsyncRecordLoader<PairingProgress> {

    public PairingProgressLoader(Context context) {
        super(context);
    }


    @Override
    public Uri getUri() {
        // Builds the URI from a fresh instance, the same way PairingProgress.pairingProgress
        // locates its row.
        return PairingProgress.staticFactory().getRecordInstance().tableUri();
    }

    @Override
    public PairingProgress loadInBackground() {
          // An empty table yields a new NOT_PAIRED record instead of null, so the loader always
          // delivers an object.
          PairingProgress pairingProgress = PairingProgress.pairingProgress(getContext().getContentResolver());
        return pairingProgress;
    }

}
