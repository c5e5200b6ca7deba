/*
 * Forwards provider change notifications to one ContentLoader. It forwards only a notification
 * that is not a self change and whose URI has a typeName query parameter equal to the loader's
 * type. For example, a URI ending in ?typeName=X reaches a loader of type X and no other.
 */
package com.galteria.olios.model.loaders;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.util.ALog;

class LoaderObserver<T extends MessagePayload> extends ContentObserver {
    private final ContentLoader<T> loader;

    public LoaderObserver(Handler handler, ContentLoader<T> loader) {
        super(handler);
        this.loader = loader;
    }

    @Override
    public void onChange(boolean selfChange) {
        // A null URI never matches, so every notification that arrives without a URI is dropped.
        this.onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Without a uri the record type cannot be matched
        if (selfChange || uri == null || !loader.type.equals(uri.getQueryParameter("typeName"))) {
            return;
        }

        ALog.d("Loader='%s', Id=%d, Action=OBSERVER_ON_CHANGE, Uri='%s'",
               loader.type, loader.getId(), uri);
        if (!loader.isStarted()) {
            ALog.e("**********\n\"**********\nloader IS NOT started!!!!!\n\"**********\n\"**********");
        }
        // This runs the loader's AlwaysRun hook, then the base handling: a started loader reloads,
        // and any other loader only flags the change.
        loader.onContentChanged();
    }
}
