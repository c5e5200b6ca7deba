/*
 * Loads the stored MediaControl for AsyncRecordLoader: loadInBackground reads it with
 * MediaControl.mediaControl, which returns a stopped default when the table is empty.
 */
package com.galteria.data.object.media;

import android.content.Context;
import android.net.Uri;

import com.galteria.olios.model.record.AsyncRecordLoader;

public class MediaControlLoader extends AsyncRecordLoader<MediaControl> {

    public MediaControlLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        register();
    }

    @Override public Uri getUri() {
        // Makes an empty instance only to ask it for the table URI.
        return MediaControl.staticFactory().getRecordInstance().tableUri();
    }

    @Override
    public MediaControl loadInBackground() {
        return MediaControl.mediaControl(getContext().getContentResolver());
    }
}
