package com.galteria.olios.model.record;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.galteria.util.ALog;

import java.util.Objects;

/**
 * Responsible for monitoring changes to the database, removing the boilerplate that is unique to observing SerializedRecords.
 */
public abstract class AsyncSerializedRecordLoader<D extends SerializedRecord.SerializedRecordObject> extends AsyncTaskLoader<D> {

    /**
     * Null while not registered. The register and unregister checks keep at most one registration.
     */
    RecordObserver mObserver;

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        ALog.d("Start loading.");
        // This start does not call forceLoad. A load begins from a matching change notification or
        // from a subclass.
        register();
    }

    @Override
    protected void onStopLoading() {
        ALog.d("stop loading.");
        unregister();
    }

    @Override
    protected void onReset() {
        ALog.d("Reset.");
        super.onReset();

        onStopLoading();
    }

    private void register() {
        if (mObserver == null) {
            ALog.d("Registering record observer.");
            mObserver = new RecordObserver();
            // Watch changes to the records under the URI and its descendants.
            getContext().getContentResolver().registerContentObserver(getUri(), true, mObserver);
        }
    }

    private void unregister() {
        if (mObserver != null) {
            ALog.d("Unregistering record observer.");
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    /**
     * The URI to add the observer to, uses the SerializedRecord URI.
     * @return the URI to add the observer to.
     */
    public Uri getUri() {
        // Every loader of this kind observes the same SerializedRecord table URI, so getType() is
        // what tells them apart.
        DatabaseRecord record = SerializedRecord.staticFactory().getRecordInstance();
        return record.tableUri();
    }

    /**
     * The type of object to monitor for changes, matched against the "typeName" query parameter of changed URIs.
     * @return the type to monitor for changes.
     */
    public abstract String getType();

    public AsyncSerializedRecordLoader(Context context) {
        super(context);
    }

    private class RecordObserver extends ContentObserver {
        public RecordObserver() {
            // Callbacks run on the looper of the thread that constructed the loader.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            ALog.d("Record changed for URI: %s", uri);

            // All serialized types share one table URI, so only changes whose typeName matches
            // getType() trigger a reload. Objects.equals lets a missing parameter match only a
            // null type.
            if (uri == null || Objects.equals(uri.getQueryParameter("typeName"), getType())) {
                ALog.d("Record Matched updating loader");
                AsyncSerializedRecordLoader.this.onContentChanged();
            }
        }
    }
}
