/*
 * Fans progress updates from one source out to many listeners, each holding its own deferred whose
 * promise is returned on registration. Every change to the listener list runs as a task posted to
 * the main handler, so registration, removal, updates and cancellation take effect in posting
 * order on that thread. initialize must supply the handler before registerListener is called.
 * Unregistering resolves a listener's deferred, cancelling rejects all of them, and update
 * notifies the pending ones.
 */
package com.galteria.bluetooth.ble.promise.framework;

import android.content.Context;
import android.os.Handler;

import com.galteria.util.ALog;

import java.util.LinkedList;
import java.util.List;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Keeps a list of listeners, each with its own deferred, and dispatches progress updates
 * and cancellation to them on the main handler.
 *
 * Subclasses implement onRegisterListener and call #update or #cancelListener.
 *
 * @param <F> Fail type
 * @param <P> Progress type
 * @param <I> Implementor type
 */
@SuppressWarnings({"unchecked"})
public abstract class ListenerObject<F, P, I> {
    private Handler mainHandler;
    private Context context;
    // Read and changed only inside tasks run on the main handler; cancelListener replaces it with
    // a fresh list instead of clearing it.
    private List<ListenerDeferred> listeners = new LinkedList<>();

    // Ties a listener to the deferred whose promise registerListener gave it. Listeners are
    // matched by reference identity (==), not by equals.
    protected class ListenerDeferred {
        public I listenerReference;
        public Deferred<Void, F, P> deferred;

        public ListenerDeferred(I listenerReference, Deferred<Void, F, P> deferred) {
            this.listenerReference = listenerReference;
            this.deferred = deferred;
        }
    }

    public void initialize(Handler mainHandler, Context context) {
        this.mainHandler = mainHandler;
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    protected Handler getMainHandler() {
        return mainHandler;
    }

    protected List<ListenerDeferred> getListeners() {
        return listeners;
    }

    protected abstract F cancelError();

    protected abstract F doubleListenError();

    // Returns the promise at once, but the listener is added later in a posted task, so an update
    // posted before that task runs never reaches it. Registering the same object twice leaves the
    // first registration in place and rejects only the new promise with doubleListenError.
    public Promise<Void, F, P> registerListener(final I listenerReference) {

        final Deferred<Void, F, P> deferred = new DeferredObject<>();
        Promise<Void, F, P> promise = deferred.promise();

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean alreadyRegistered = false;
                for (ListenerDeferred listenerDeferred : listeners) {
                    if (listenerDeferred.listenerReference == listenerReference) {
                        alreadyRegistered = true;
                        break;
                    }
                }
                if (alreadyRegistered) {
                    ALog.e("Tried to listen with the same object twice. Ignoring");
                    // The rejection is posted again rather than done in place, so it runs after
                    // the tasks already queued on the handler.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            deferred.reject(doubleListenError());
                        }
                    });
                    return;
                }

                listeners.add(new ListenerDeferred(listenerReference, deferred));
            }
        });

        return promise;
    }

    abstract public void onRegisterListener(Deferred<Void, F, P> deferred);

    // Does nothing before initialize. The removed listener's promise is resolved with null, which
    // is how it learns it was removed; an unknown reference is ignored.
    public void unregisterListener(final I listenerReference) {
        if (mainHandler == null) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ListenerDeferred toRemove = null;
                for (ListenerDeferred listenerDeferred : listeners) {
                    if (listenerDeferred.listenerReference == listenerReference) {
                        toRemove = listenerDeferred;
                        break;
                    }
                }
                if (toRemove != null) {
                    listeners.remove(toRemove);
                    toRemove.deferred.resolve(null);
                }
            }
        });

    }

    // Only listeners whose deferred is still pending are notified.
    public void update(final P progress) {
        if (mainHandler == null) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ListenerDeferred listenerDeferred : listeners) {
                    if (listenerDeferred.deferred.isPending()) {
                        listenerDeferred.deferred.notify(progress);
                    } else {
                        // Removal is posted as its own task instead of being done inside the loop,
                        // because removing from the LinkedList while iterating it would throw
                        // ConcurrentModificationException.
                        unregisterListener(listenerDeferred.listenerReference);
                    }
                }
            }
        });
    }

    // Rejects every current listener with cancelError and then drops them all; later registrations
    // start on the new empty list.
    public void cancelListener() {
        if (mainHandler == null) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ListenerDeferred listenerDeferred : listeners) {
                    listenerDeferred.deferred.reject(cancelError());
                }
                listeners = new LinkedList<>();
            }
        });
    }
}
