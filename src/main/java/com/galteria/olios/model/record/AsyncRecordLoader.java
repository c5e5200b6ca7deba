/*
 * Base loader that reloads its data whenever content under a subclass-supplied URI changes.
 * Starting registers a content observer on that URI and its descendants, then forces a load.
 * Stopping or resetting unregisters the observer. Each change notification calls onContentChanged,
 * so the loader framework reloads or marks the content as changed.
 */
package com.galteria.olios.model.record;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.galteria.util.ALog;

public abstract class AsyncRecordLoader<D> extends AsyncTaskLoader<D> {

    RecordObserver mObserver;

    @Override
    protected void onStartLoading() {
        ALog.d("Start loading.");
        register();
        // Loads unconditionally on every start, since the class keeps no previous result to
        // deliver instead.
        forceLoad();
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

    protected void register() {
        // The null check makes repeated starts keep one observer instead of stacking
        // registrations.
        if (mObserver == null) {
            ALog.d("Registering record observer.");
            mObserver = new RecordObserver();
            // Watch changes to the records under the URI and its descendants.
            getContext().getContentResolver().registerContentObserver( getUri(), true, mObserver);
        }
    }

    protected void unregister() {
        if (mObserver != null) {
            ALog.d("Unregistering record observer.");
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    /**
     * The URI to add the observer to.
     * @return the URI to add the observer to.
     */
    public abstract Uri getUri();

    public AsyncRecordLoader(Context context) {
        super(context);
    }

    private class RecordObserver extends ContentObserver {
        public RecordObserver() {
            // The Handler binds to the looper of the constructing thread, so change callbacks run
            // on that thread.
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
            ALog.d("Record changed.");
        onContentChanged();
        }
    }
}
