/*
 * Fluent builder for a loader of one unit record, chosen by type and key. Each setter stores a
 * value, and createLoader reads those values only when it runs, so set them first. An activity
 * must be set. createLoader wraps the values in LoaderCallbacks whose factory builds
 * UnitContentLoader instances. register hands those callbacks to the activity's LoaderManager
 * under loaderId.
 */
package com.galteria.olios.model.loaders;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galteria.olios.model.SerializedUnitRecordMessagePayload;
import com.galteria.util.ALog;

public class UnitLoaderConfig<T extends SerializedUnitRecordMessagePayload> {
    private Activity activity;
    /**
     * For units the creator is used only in LoaderCallbacks.onLoadFinished; UnitContentLoader's
     * load never calls it.
     */
    private DataCreator<T> creator;
    private OnUpdate<T> updater;
    /**
     * If left null, ContentLoader puts in a hook that only logs.
     */
    private AlwaysRun<T> alwaysRun;
    private String key;
    private String type;
    /**
     * Stays 0 if loaderId is never called.
     */
    private int loaderId;

    public UnitLoaderConfig<T> activity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public UnitLoaderConfig<T> loaderId(int loaderId) {
        this.loaderId = loaderId;
        return this;
    }

    public UnitLoaderConfig<T> key(String key) {
        this.key = key;
        return this;
    }

    public UnitLoaderConfig<T> type(String type) {
        this.type = type;
        return this;
    }

    public UnitLoaderConfig<T> creator(DataCreator<T> creator) {
        this.creator = creator;
        return this;
    }

    public UnitLoaderConfig<T> updater(OnUpdate<T> updater) {
        this.updater = updater;
        return this;
    }

    public UnitLoaderConfig<T> runWhenChange(AlwaysRun<T> alwaysRun) {
        this.alwaysRun = alwaysRun;
        return this;
    }

    public LoaderManager.LoaderCallbacks<T> createLoader() {
        final ContentResolver contentResolver = activity.getContentResolver();
        // Observer callbacks are posted to the main thread, where ContentLoader.onContentChanged
        // must run.
        final Handler handler = new Handler(Looper.getMainLooper());
        // The callbacks, and each loader the factory creates from their context, keep the
        // application context rather than the activity.
        return new LoaderCallbacks<>(activity.getApplicationContext(), handler, type, creator,
                updater,
                               new UnitLoaderFactory<T>(contentResolver, type, key, alwaysRun,
                                                        creator));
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
    private static class UnitLoaderFactory<T extends SerializedUnitRecordMessagePayload>
            implements ContentLoader.LoaderFactory<T> {
        final ContentResolver contentResolver;
        final String type;
        final AlwaysRun<T> alwaysRun;
        final DataCreator<T> creator;
        private final String key;

        private UnitLoaderFactory(ContentResolver contentResolver, String type, String key,
                                  AlwaysRun<T> alwaysRun, DataCreator<T> creator) {
            this.contentResolver = contentResolver;
            this.type = type;
            this.key = key;
            this.alwaysRun = alwaysRun;
            this.creator = creator;
        }

        @Override
        public ContentLoader<T> create(Context context) {
            return new UnitContentLoader<>(context, type, key, alwaysRun, creator);
        }
    }

    private static class UnitContentLoader<T extends SerializedUnitRecordMessagePayload>
            extends ContentLoader<T> {
        final String key;

        public UnitContentLoader(Context context, String type, String key,
                                 AlwaysRun<T> alwaysRun, DataCreator<T> creator) {
            super(context, type, alwaysRun, creator);
            this.key = key;
        }

        /**
         * Runs on a background thread.
         */
        @Override
        public T loadInBackground() {
            ALog.d("Loader=('%s', '%s'), Id=%d, Action=BACKGROUND_LOAD", type, key, getId());
            // Can return null; onLoadFinished then puts in the creator's payload if a creator is
            // set.
            T t = (T) SerializedUnitRecordMessagePayload.get(type, key, contentResolver);
            return t;
        }
    }
}
