/*
 * Connects LoaderManager to ContentLoader instances that a factory builds. onCreateLoader creates
 * the loader and registers a LoaderObserver for it on one fixed content URI. It keeps that
 * observer in a field until onLoaderReset unregisters it and clears the field. onLoadFinished
 * replaces a null result with the creator's payload, when a creator is set, and passes the result
 * to the updater.
 */
package com.galteria.olios.model.loaders;

import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Loader;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.util.ALog;

/**
 * LoaderCallbacks from loader manager -- One used for user, the other for unit loading from DB
 */
class LoaderCallbacks<T extends MessagePayload> implements LoaderManager.LoaderCallbacks<T>
{
    private final Uri uri;
    private final Context context;
    private final Handler handler;
    private final String type;
    private final OnUpdate<T> updater;
    /**
     * Set by onCreateLoader and cleared by onLoaderReset, so it holds the observer of the most
     * recently created loader.
     */
    private ContentObserver contentObserver;
    private final ContentLoader.LoaderFactory<T> factory;
    private final DataCreator<T> creator;

    public LoaderCallbacks(Context context, Handler handler, String type, DataCreator<T> creator,
                           OnUpdate<T> updater, ContentLoader.LoaderFactory<T> factory)
    {
        this.context = context;
        this.handler = handler;
        this.type = type;
        this.creator = creator;
        this.updater = updater;
        this.factory = factory;

        // Every loader made here watches this one URI; LoaderObserver then keeps only changes
        // whose typeName query parameter matches its loader's type.
        uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(
            "com.galteria.olios.model.Data").path("serialized_records").build();


    }


    @Override
    public Loader<T> onCreateLoader(final int id, Bundle args)
    {
        ALog.d("Loader='%s', Id=%d, Action=CREATE, Uri='%s'", type, id, uri);
        final ContentLoader<T> loader = factory.create(context);
        contentObserver = new LoaderObserver<T>(handler, loader);
        // Passing true also delivers changes for URIs beneath serialized_records, which is where
        // the typeName query parameter is read.
        context.getContentResolver().registerContentObserver(uri, true, contentObserver);
        return loader;
    }


    @Override
    public void onLoadFinished(Loader<T> loader, T data)
    {
        ALog.d("Loader='%s', Id=%d, Action=LOAD, Data='%s', Uri='%s'", type, loader.getId(), data, uri);
        // With no creator, a null result reaches the updater unchanged.
        if (data == null && creator != null) {
            data = creator.create();
        }

        updater.onUpdate(data);
    }


    @Override
    public void onLoaderReset(Loader<T> loader)
    {
        ALog.d("Loader='%s', Id=%d, Action=RESET, Uri='%s'", type, loader.getId(), uri);
        // The observer is unregistered whenever the loader is reset, abandoned or not.
        if (contentObserver != null) {
            context.getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }

}
