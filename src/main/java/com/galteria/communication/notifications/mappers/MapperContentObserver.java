/*
 * Base for observers that register themselves for one URI in the constructor and call reloadData
 * when that URI changes.
 */
package com.galteria.communication.notifications.mappers;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public abstract class MapperContentObserver extends ContentObserver {


    public MapperContentObserver(Handler handler, ContentResolver contentResolver) {
        super(handler);
        //TODO need to unregister somewhere
        contentResolver.registerContentObserver(getCurrentURI(), false, this);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Changes flagged as self changes, and changes for any other URI, are ignored;
        // registration passes false, so descendant URIs are not observed.
        if (!selfChange && getCurrentURI().equals(uri)) {
            reloadData();
        }
    }

    public abstract Uri getCurrentURI();

    /**
     * Loading data from the content provider that we are observing
     */
    public abstract void reloadData();
}
