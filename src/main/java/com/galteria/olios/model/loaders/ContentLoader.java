package com.galteria.olios.model.loaders;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Loader;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.util.ALog;

/**
 * Base loader that caches its last result and reloads when the observed records change.
 */
abstract class ContentLoader<T extends MessagePayload>
        extends AsyncTaskLoader<T> {

    final String type;
    final ContentResolver contentResolver;
    final AlwaysRun<T> alwaysRun;
    final DataCreator<T> creator;
    private T data;

    public ContentLoader(Context context, String type, AlwaysRun<T> alwaysRun, DataCreator<T> creator) {
        super(context);

        contentResolver = context.getContentResolver();
        this.type = type;
        // A null hook becomes one that only logs, so onContentChanged never has to check for null.
        this.alwaysRun = alwaysRun == null ? new AlwaysRun<T>() {
            @Override
            public void run(Loader<T> loader) {
                ALog.d("Loader='%s', Id=%d, Action=ALWAYS_RUN", ContentLoader.this.type,
                       ContentLoader.this.getId());
            }
        } : alwaysRun;
        this.creator = creator;

    }

    @Override
    public void deliverResult(T data) {
        if (isReset()) {
            return;
        }
        else {
            this.data = data;
            if (isStarted())
                super.deliverResult(data);
        }
    }

    /**
     * Starts an asynchronous load of the data. When the result is ready the callbacks
     * will be called on the UI thread. If a previous load has been completed and is still valid
     * the result may be passed to the callbacks immediately.
     * <p/>
     * Must be called from the UI thread
     */
    @Override
    protected void onStartLoading() {
        ALog.d("Loader='%s', Id=%d, Action=ON_START", type, getId());
        // Hand the cached result to the callbacks right away; a reload may still follow.
        if (data != null) {
            deliverResult(data);
        }

        // takeContentChanged clears the pending flag. Reload when a change came in while stopped,
        // or when nothing has been loaded yet.
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    /**
     * This is where you do your retrieval of the data from the content provider
     *
     * @return Your data, properly retrieved.
     */

    @Override
    public abstract T loadInBackground();

    /**
     * Must be called from the UI thread
     */
    @Override
    public void onContentChanged() {
        ALog.d("Loader='%s', Id=%d, Action=ON_CHANGE", type, getId());
        // The hook runs before the base class either reloads (if started) or only flags the change
        // for the next start.
        alwaysRun.run(this);
        super.onContentChanged();
    }

    /**
     * Must be called from the UI thread
     */
    @Override
    protected void onReset() {
        ALog.d("Loader='%s', Id=%d, Action=ON_RESET", type, getId());
        super.onReset();
        // Dropping the cache makes the next start load fresh.
        data = null;
    }

    public interface LoaderFactory<T extends MessagePayload> {
        ContentLoader<T> create(Context context);
    }
}
