/*
 * Fluent builder for a loader of a user record, chosen by type alone. Each setter stores a value,
 * and createLoader reads those values only when it runs, so set them first. An activity must be
 * set. createLoader wraps the values in LoaderCallbacks whose factory builds UserContentLoader
 * instances. register passes the callbacks to the activity's LoaderManager under loaderId. Each
 * load tries a record lookup, then the creator, then a user-payload lookup.
 */
package com.galteria.olios.model.loaders;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galteria.olios.model.SerializedUserRecordMessagePayload;
import com.galteria.olios.model.record.SerializedRecord;
import com.galteria.util.ALog;

public class UserLoaderConfig<T extends SerializedUserRecordMessagePayload> {
    private Activity activity;
    private DataCreator<T> creator;
    private OnUpdate<T> updater;
    private String type;
    /**
     * Stays 0 if loaderId is never called.
     */
    private int loaderId;
    /**
     * If left null, ContentLoader puts in a hook that only logs.
     */
    private AlwaysRun<T> alwaysRun;

    public UserLoaderConfig<T> activity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public UserLoaderConfig<T> loaderId(int loaderId) {
        this.loaderId = loaderId;
        return this;
    }

    public UserLoaderConfig<T> type(String type) {
        this.type = type;
        return this;
    }

    public UserLoaderConfig<T> creator(DataCreator<T> creator) {
        this.creator = creator;
        return this;
    }

    public UserLoaderConfig<T> updater(OnUpdate<T> updater) {
        this.updater = updater;
        return this;
    }

    public UserLoaderConfig<T> runWhenChange(AlwaysRun<T> alwaysRun) {
        this.alwaysRun = alwaysRun;
        return this;
    }

    public LoaderManager.LoaderCallbacks<T> createLoader() {
        final ContentResolver cr = activity.getContentResolver();
        // Observer callbacks are posted to the main thread, where ContentLoader.onContentChanged
        // must run.
        final Handler handler = new Handler(Looper.getMainLooper());
        // The callbacks, and each loader the factory creates from their context, keep the
        // application context rather than the activity.
        return new LoaderCallbacks<>(activity.getApplicationContext(), handler, type, creator,
                                            updater, new UserLoaderFactory<T>(cr, type, alwaysRun, creator));
    }

    public void register() {
        LoaderManager.LoaderCallbacks<T> loaderCallbacks = createLoader();
        // initLoader reuses an existing loader with this id, in which case onCreateLoader is not
        // called and no new observer is registered, or it creates one through onCreateLoader.
        activity.getLoaderManager().initLoader(loaderId, null, loaderCallbacks);
    }

    /**
     * Keeps the values the config held when createLoader ran, so setter calls made afterwards
     * don't reach loaders it builds.
     */
    private static class UserLoaderFactory<T extends SerializedUserRecordMessagePayload>
            implements ContentLoader.LoaderFactory<T> {
        final ContentResolver contentResolver;
        final String type;
        final AlwaysRun<T> alwaysRun;
        final DataCreator<T> creator;

        private UserLoaderFactory(ContentResolver contentResolver, String type,
                                  AlwaysRun<T> alwaysRun, DataCreator<T> creator) {
            this.contentResolver = contentResolver;
            this.type = type;
            this.alwaysRun = alwaysRun;
            this.creator = creator;
        }

        @Override
        public ContentLoader<T> create(Context context) {
            return new UserContentLoader<>(context, type, alwaysRun, creator);
        }
    }

    private static class UserContentLoader<T extends SerializedUserRecordMessagePayload>
            extends ContentLoader<T> {

        public UserContentLoader(Context context, String type, AlwaysRun<T> alwaysRun,
                                 DataCreator<T> creator) {
            super(context, type, alwaysRun, creator);
        }

        @Override
        public T loadInBackground() {
            ALog.d("Loader='%s', Id=%d, Action=BACKGROUND_LOAD", type, getId());
            // The first source is the generic record lookup for this type, with a null key.
            T s = (T) SerializedRecord.get(type, null, contentResolver);
            // The creator comes before the user-payload lookup, so with a creator set that lookup
            // runs only when the creator returns null.
            if (s == null && creator != null) {
                s = creator.create();
            }

            if (s == null) {
                // Last source, used when both the record lookup and the creator give nothing.
                s = (T) SerializedUserRecordMessagePayload.get(type, contentResolver);
            }

            // Can still be null, and then onLoadFinished calls the creator again: if a creator
            // returns null here, it is called twice for one load.
            return s;
        }
    }
}
