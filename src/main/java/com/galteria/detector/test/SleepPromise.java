/*
 * Wraps a timed wait as a single-shot promise that resolves with null once ExtraObject.waitTime
 * milliseconds have passed. It uses a RecoveryTimer named by ExtraObject.tag and run on its
 * handler, and resolution or rejection stops and disposes that timer.
 */
package com.galteria.detector.test;

import android.content.Context;
import android.os.Handler;

import com.galteria.bluetooth.ble.promise.framework.SingleActionObject;
import com.galteria.util.RecoveryTimer;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;

public class SleepPromise extends SingleActionObject<Void, Void, Void, SleepPromise.ExtraObject> {
    private RecoveryTimer recoveryTimer;

    /**
     * Cancels the {@link SingleActionObject}
     */
    @Override
    public synchronized void cancel() {
        // Only delegates to the base class, holding this object's monitor while doing so.
        super.cancel();
    }

    @Override
    public void initialize(final Context context) {
        super.initialize(context);
    }

    @Override
    protected void additionalPromise(final Deferred<Void, Void, Void> deferredObject,
            final Promise<Void, Void, Void> promise,
            final ExtraObject extraObject) {
        // Nothing in this class rejects; the only outcome it produces itself is resolution with
        // null when the timer fires.
        this.recoveryTimer = new RecoveryTimer(extraObject.tag);
        this.recoveryTimer.init(this.getContext(), extraObject.handler);
        this.recoveryTimer.startOrRestart(extraObject.waitTime, new Runnable() {
            @Override public void run() {
                resolveActionDelayed(null);
            }
        });
    }

    @Override
    protected Void calledTwiceRejection() {
        return null;
    }


    @Override
    protected void onResolve() {
        this.unregister();
    }

    @Override
    protected void onReject() {
        this.unregister();
    }

    /**
     * Relies on additionalPromise having created recoveryTimer first, since it is not null-checked
     * here.
     */
    private void unregister() {
        this.recoveryTimer.cancel();
        this.recoveryTimer.dispose();
    }

    @Override
    protected Void cancelledError() {
        return null;
    }

    public static class ExtraObject {
        /**
         * Milliseconds to wait, held boxed, so callers that pass a long have it autoboxed.
         */
        public Long waitTime;
        public Handler handler;
        public String tag;

        public ExtraObject(final Handler handler, final String tag, final Long waitTime) {
            this.handler = handler;
            this.tag = tag;
            this.waitTime = waitTime;
        }
    }
}
