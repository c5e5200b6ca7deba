/*
 * Turns the Bluetooth adapter off and then on again as one action, holding a partial wake lock
 * while it runs. One shared instance serves powerCycleBluetooth, so a second call during a cycle
 * gets the base class's called-twice rejection. Success of the off step posts the on step to the
 * main thread. A failure in either step rejects the cycle with that step's error, and success
 * resolves it with the on step's state. Resolving or rejecting releases the wake lock.
 */
package com.galteria.bluetooth.ble.promise.power;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import com.galteria.bluetooth.ble.promise.BleDeferredPowerState.AdapterErrors;
import com.galteria.bluetooth.ble.promise.BleDeferredPowerState.AdapterPowerState;
import com.galteria.bluetooth.ble.promise.framework.SingleActionObject;
import com.galteria.util.ALog;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class PowerCycle extends SingleActionObject<AdapterPowerState, AdapterErrors, AdapterPowerState, Void> {

    /**
     * Created on first use and then reused; contexts passed to later calls are ignored.
     */
    private static PowerCycle powerCycle;

    private static final String POWER_CYCLE_WAKE_LOCK_TAG = "com.galteria.bluetoothancs.PowerCycle";
    /**
     * Milliseconds: the lock lapses on its own after ten seconds even if the cycle never settles.
     */
    private static final long POWER_CYCLE_WAKE_LOCK_TIMEOUT = 10000;
    private PowerManager.WakeLock wakeLock = null;

    public PowerCycle(Context context) {
        this.initialize(context);
    }

    public static synchronized Promise<AdapterPowerState, AdapterErrors, AdapterPowerState> powerCycleBluetooth(Context context) {
        if (powerCycle == null) {
            powerCycle = new PowerCycle(context);
            // Repeats the constructor's initialize; the base class ignores the second call.
            powerCycle.initialize(context);
        }

        return powerCycle.promise(null);
    }

    @Override
    protected void additionalPromise(Deferred<AdapterPowerState, AdapterErrors, AdapterPowerState> deferredObject, Promise<AdapterPowerState, AdapterErrors, AdapterPowerState> promise, Void extras) {
        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, POWER_CYCLE_WAKE_LOCK_TAG);
        wakeLock.acquire(POWER_CYCLE_WAKE_LOCK_TIMEOUT);
        // With reference counting off, a single release call frees the lock.
        wakeLock.setReferenceCounted(false);
        PowerOff.powerOff(getContext())
                .promise(null)
                .done(new DoneCallback<AdapterPowerState>() {
                    @Override
                    public void onDone(AdapterPowerState result) {

                        ALog.d("Powered Off Successfully");
                        // The on step is posted instead of being started inside this callback.
                        // PowerOff's resolve runs its done callbacks and then its onResolve, so
                        // the on step begins only after PowerOff has unregistered.
                        final Handler mainHandler = new Handler(getContext().getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ALog.d("Attempting to power on bluetooth");
                                PowerOn.powerOn(getContext().getApplicationContext())
                                        .promise(null)
                                        .fail(new FailCallback<AdapterErrors>() {
                                            @Override
                                            public void onFail(AdapterErrors result) {
                                                rejectAction(result);
                                            }
                                        }).done(new DoneCallback<AdapterPowerState>() {
                                            @Override
                                            public void onDone(AdapterPowerState result) {
                                                // Uses the posted resolve; the wake lock is released
                                                // in onResolve once that task runs.
                                                resolveActionDelayed(result);
                                            }
                                        });
                            }
                        });
                    }
                })
                .fail(new FailCallback<AdapterErrors>() {
                    @Override
                    public void onFail(AdapterErrors result) {
                        rejectAction(result);
                    }
                });
    }

    @Override
    protected AdapterErrors calledTwiceRejection() {
        return AdapterErrors.ALREADY_REGISTERED_LISTENER;
    }

    @Override
    protected void onResolve() {
        unregister();
    }

    @Override
    protected void onReject() {
        unregister();
    }

    private void unregister() {
        // isHeld is checked because the lock may already have lapsed after its timeout. The field
        // is cleared only when a release actually happened.
        if(wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    protected AdapterErrors cancelledError() {
        return AdapterErrors.CANCEL;
    }
}
