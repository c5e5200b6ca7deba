/*
 * Wraps one asynchronous action at a time in a deferred and hands out its promise. initialize must
 * run first: it captures the context, the default Bluetooth adapter and a handler on the main
 * looper. promise starts the action through the subclass's additionalPromise. The subclass later
 * ends it with a resolve method, rejectAction or cancel; each acts only while the current deferred
 * is pending, then calls onResolve or onReject. The Delayed variants post to the main handler,
 * while the NoDelay variants run on the calling thread under the object's lock.
 */
package com.galteria.bluetooth.ble.promise.framework;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;

import com.galteria.util.ALog;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Base for state objects that run a single action and expose it as a promise.
 * <p/>
 * initialize needs to be called before this can be used
 */
public abstract class SingleActionObject<D, F, P, E> {

    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private Handler mainHandler;
    /**
     * Deferred of the current action; replaced only when promise is called while no action is
     * pending.
     */
    Deferred<D, F, P> deferredObject;
    private boolean isInitialized = false;

    protected boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Repeated calls are ignored until uninitialize, so the first context passed in is the one
     * kept.
     */
    public void initialize(Context context) {
        if (!isInitialized) {
            this.context = context;
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            this.mainHandler = new Handler(context.getMainLooper());
            isInitialized = true;
        }
    }

    /**
     * After this, promise throws and notifyActionDelayed does nothing until initialize runs again.
     */
    public void uninitialize() {
        this.context = null;
        this.bluetoothAdapter = null;
        this.mainHandler = null;
        this.isInitialized = false;
    }

    public Context getContext() {
        return context;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    private Deferred<D, F, P> getDeferredObject() {
        return deferredObject;
    }

    protected abstract void additionalPromise(Deferred<D, F, P> deferredObject, Promise<D, F, P> promise, E extras);

    protected abstract void onResolve();

    protected abstract void onReject();

    /**
     * Throws if not initialized. If an action is still pending, the new one is not started, and
     * both the new and the pending one are rejected with calledTwiceRejection on the main handler.
     */
    public Promise<D, F, P> promise(E extras) {
        if (!isInitialized) {
            throw new RuntimeException(getClass().getSimpleName() + " Was not initialized");
        }

        final Deferred<D, F, P> newDeferred = new DeferredObject<>();
        final Promise<D, F, P> promise = newDeferred.promise();

        // A second call while an action is pending does not start anything. The new promise and
        // the running action are both rejected with calledTwiceRejection, so neither caller waits
        // on a result. Both rejections happen in a posted task, not during this call.
        if (deferredObject != null && deferredObject.isPending()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        newDeferred.reject(calledTwiceRejection());
                        // Checked again inside the task because the running action may have
                        // settled between posting and running.
                        if (deferredObject != null && deferredObject.isPending()) {
                            deferredObject.reject(calledTwiceRejection());
                            onReject();
                        }
                    } catch (Exception e) {
                        ALog.e("Exception rejecting deferredObject on instantiation for object %s", e, this.getClass().getSimpleName());
                    }
                }
            });
        } else {
            // Stored before additionalPromise runs, so a subclass that settles synchronously finds
            // its deferred in place.
            deferredObject = newDeferred;
            additionalPromise(deferredObject, promise, extras);
        }

        return promise;
    }

    protected abstract F calledTwiceRejection();

    /**
     * The resolve happens later on the main thread. If the action has already settled by then, for
     * example through cancel, the done value is dropped and only logged.
     */
    protected void resolveActionDelayed(final D done) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getDeferredObject() != null && getDeferredObject().isPending()) {
                    getDeferredObject().resolve(done);
                    onResolve();
                } else {
                    ALog.d("Unable to resolveAction, already resolved");
                }
            }
        });
    }

    /**
     * Settles on the caller's thread. Being synchronized with rejectAction, cancel and isPending
     * keeps the pending check and the resolve from interleaving with those calls.
     */
    protected synchronized void resolveActionNoDelay(final D done) {
        if (getDeferredObject() != null && getDeferredObject().isPending()) {
            getDeferredObject().resolve(done);
            onResolve();
        } else {
            ALog.d("Unable to resolveAction, already resolved");
        }
    }

    protected synchronized void rejectAction(F fail) {
        if (getDeferredObject() != null && getDeferredObject().isPending()) {
            getDeferredObject().reject(fail);
            onReject();
        } else {
            ALog.d("Unable to rejectAction, already resolved");
        }
    }

    protected abstract F cancelledError();

    /**
     * Does nothing before initialize or after uninitialize, since there is no handler to post to.
     */
    protected void notifyActionDelayed(final P progress) {
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getDeferredObject() != null && getDeferredObject().isPending()) {
                    getDeferredObject().notify(progress);
                } else {
                    ALog.d("Unable to notifyAction, already resolved");
                }
            }
        });
    }

    protected synchronized void notifyActionNoDelay(final P progress) {
        if (getDeferredObject() != null && getDeferredObject().isPending()) {
            getDeferredObject().notify(progress);
        } else {
            ALog.d("Unable to notifyAction, already resolved");
        }
    }

    /**
     * Rejects with cancelledError and calls onReject only while an action is pending; otherwise
     * the call has no effect.
     */
    public synchronized void cancel() {
        if (deferredObject != null && deferredObject.isPending()) {
            deferredObject.reject(cancelledError());
            onReject();
        }
    }

    /**
     * False before the first promise call, since no deferred exists yet.
     */
    public synchronized boolean isPending() {
        if (getDeferredObject() != null) {
            return getDeferredObject().isPending();
        } else {
            return false;
        }
    }
}
