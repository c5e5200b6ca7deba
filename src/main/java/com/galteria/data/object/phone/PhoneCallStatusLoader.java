/*
 * Loads the phone call status in the background through the record-loader base class, returning
 * the stored row or the default from PhoneCallStatus.phoneCallStatus.
 */
package com.galteria.data.object.phone;

import android.content.Context;
import android.net.Uri;

import com.galteria.olios.model.record.AsyncRecordLoader;

public class PhoneCallStatusLoader extends AsyncRecordLoader<PhoneCallStatus> {

    public PhoneCallStatusLoader(Context context) {
        super(context);
    }

    @Override
    public Uri getUri() {
        // Creates a throwaway instance only to obtain the shared table URI.
        return PhoneCallStatus.staticFactory().getRecordInstance().tableUri();
    }

    @Override
    public PhoneCallStatus loadInBackground() {
        return PhoneCallStatus.phoneCallStatus(getContext().getContentResolver());
    }
}
