/*
 * Adds a deadline to a single action. When the action starts, a RecoveryTimer is armed for
 * timeoutLength and calls cancel if it fires, so the action rejects with cancelledError unless it
 * settled first. Settling either way stops and disposes the timer. Subclasses supply the timer
 * tag, the length and the action itself through additionalTimeOutPromise.
 */
package com.galteria.bluetooth.ble.promise.framework;

import com.galteria.util.ALog;
import com.galteria.util.RecoveryTimer;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;

public abstract class TimeoutSingleActionObject<D, F, P, E> extends SingleActionObject<D, F, P, E> {
    RecoveryTimer recoveryTimer;

    private long lastCalled;

    public abstract String recoveryTimerTag();

    public abstract long timeoutLength();

    public abstract void additionalTimeOutPromise(Deferred<D, F, P> deferredObject, Promise<D, F, P> promise, E extras);

    @Override
    protected final void additionalPromise(Deferred<D, F, P> deferredObject, Promise<D, F, P> promise, E extras) {
        ALog.v("Timeout object promise called");
        if (timeoutLength() > 0) {
            // A new timer is made for each action; the previous one was disposed when its action
            // settled through onResolve or onReject.
            recoveryTimer = new RecoveryTimer(recoveryTimerTag());
            recoveryTimer.init(getContext(), getMainHandler());
            recoveryTimer.startOrRestart(timeoutLength(), new Runnable() {
                @Override
                public void run() {
                    ALog.e("CANCELLING the timeout object");
                    cancel();
                }
            });
        } else {
            //Just cancel immediately
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    cancel();
                }
            });
        }

        additionalTimeOutPromise(deferredObject, promise, extras);
    }

    @Override
    protected void onReject() {
        ALog.d("Timeout Object Rejected");
        // No timer exists when the timeout length is not positive
        if (recoveryTimer != null) {
            recoveryTimer.cancel();
            recoveryTimer.dispose();
        }
    }

    @Override
    protected void onResolve() {
        ALog.d("Timeout Object Resolved");
        if (recoveryTimer != null) {
            recoveryTimer.cancel();
            recoveryTimer.dispose();
        }
    }

}
