/*
 * Runs one GATT server setup as a single-action promise: it adds two services in turn through the
 * shared BleDeferredServer, then starts advertising, reporting ADDED_SERVICE after each add and
 * STARTED_ADVERTISING at the end. The steps are chained with jdeferred pipes, so each begins only
 * after the one before resolves, and a rejection from an earlier step skips the later pipes and
 * reaches every fail callback below it. Setup needs the two-argument initialize, which also sets
 * up the BleDeferredServer and EnsureGattReady singletons. When the action resolves or rejects,
 * their pending work is cancelled.
 */
package com.galteria.bluetooth.profiles.gatt;

import android.bluetooth.BluetoothGattService;
import android.content.ContentResolver;
import android.content.Context;

import com.galteria.bluetooth.ble.BleDefinedUUIDs;
import com.galteria.bluetooth.ble.promise.BleDeferredException;
import com.galteria.bluetooth.ble.promise.BleDeferredServer;
import com.galteria.bluetooth.ble.promise.framework.PromiseException;
import com.galteria.bluetooth.ble.promise.framework.SingleActionObject;
import com.galteria.util.ALog;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * The inherited SingleActionObject drives the action; this class supplies the work in
 * additionalPromise and the errors returned by calledTwiceRejection and cancelledError.
 */
public class StartGattAdvertising extends SingleActionObject<Void, PromiseException, StartGattAdvertising.AdvertisingStatus, Void> {
    public enum AdvertisingStatus {STARTED_GATT, ADDED_SERVICE, STARTED_ADVERTISING}

    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only
     * instance.
     */
    private static StartGattAdvertising ourInstance = new StartGattAdvertising();
    public static StartGattAdvertising getInstance() { return ourInstance; }

    private StartGattAdvertising() {
    }

    @Override
    public void initialize(Context ctx) {
        // Always throws, so this action can't be set up through the one-argument form; call
        // initialize(Context, ContentResolver) instead.
        throw new RuntimeException("BluetoothConnection Don't call this initialize method. Requires contentResolver");
    }

    public void initialize(Context ctx, ContentResolver _contentResolver) {
        // The base class is set up before the two singletons this action depends on.
        super.initialize(ctx);

        BleDeferredServer.getInstance().initialize(ctx);
        EnsureGattReady.getInstance().initialize(ctx);

    }
    /**
     * Both outcomes end the same way, so a finished action leaves no server callbacks or readiness
     * checks running.
     */
    @Override protected void onReject() { unregister(); }
    @Override protected void onResolve() { unregister(); }

    /**
     * Acts on the shared singleton instances, so it also stops any work started on them from
     * elsewhere.
     */
    private void unregister()
    {
        ALog.d("BluetoothConnection unregister called");

        BleDeferredServer.getInstance().cancelActiveCallbacks();
        EnsureGattReady.getInstance().cancel();

    }

    @Override
    public void cancel()
    {
        super.cancel();
    }


    /**
     * Starts the chain and returns at once. Progress and failure are reported later from the
     * callbacks through notifyActionDelayed, notifyActionNoDelay and rejectAction.
     */
    @Override
    protected void additionalPromise(final Deferred<Void, PromiseException, AdvertisingStatus> deferredObject,
                                     Promise<Void, PromiseException, AdvertisingStatus> promise,
                                     Void extras) {

        final BleDeferredServer deferredServer = BleDeferredServer.getInstance();

        ALog.d("BluetoothConnection Starting Gatt Advertising");

        // Each add-service fail callback rejects only for CouldNotAddService. Other reasons from
        // this step go on to the later callbacks without rejecting here.
        deferredServer.addService(BleDefinedUUIDs.olioGattService).fail(new FailCallback<BleDeferredException>() {
            @Override
            public void onFail(BleDeferredException rejection) {
                if (rejection.exceptionReason == BleDeferredException.ExceptionReason.CouldNotAddService) {
                    ALog.e("BluetoothConnection Failed adding service" + rejection);
                    rejectAction(new PromiseException("Could not add Service", PromiseException.Failure.FAILURE));
                }
            }
        }).done(new DoneCallback<BluetoothGattService>() {
            @Override
            public void onDone(BluetoothGattService result) {
                // Sent once per added service, so a full run reports ADDED_SERVICE twice before
                // STARTED_ADVERTISING.
                notifyActionDelayed(AdvertisingStatus.ADDED_SERVICE);
                ALog.d("BluetoothConnection Successfully registered service: " + result.getUuid().toString());
            }
        }).then(new DonePipe<BluetoothGattService, BluetoothGattService, BleDeferredException, Void>() {
                    @Override
                    public Promise<BluetoothGattService, BleDeferredException, Void> pipeDone(BluetoothGattService gattService) {
                        // Runs only after the first service resolved. The promise it returns is
                        // the one the following fail and done callbacks observe.
                        return deferredServer.addService(BleDefinedUUIDs.serviceTreeChangedCharacteristic);
                    }
                }).fail(new FailCallback<BleDeferredException>() {
                    @Override
                    public void onFail(BleDeferredException rejection) {
                        // A rejection from the first add also reaches this callback, because the
                        // pipe passes failures through unchanged.
                        if (rejection.exceptionReason == BleDeferredException.ExceptionReason.CouldNotAddService) {
                            ALog.e("BluetoothConnection Failed adding service" + rejection);
                            rejectAction(new PromiseException("Could not add Service", PromiseException.Failure.FAILURE));
                        }
                    }
                }).done(new DoneCallback<BluetoothGattService>() {
                    @Override
                    public void onDone(BluetoothGattService result) {
                        notifyActionDelayed(AdvertisingStatus.ADDED_SERVICE);
                        ALog.d("BluetoothConnection Successfully registered service: " + result.getUuid().toString());
                    }
                }).then(new DonePipe<BluetoothGattService, Void, BleDeferredException, Void>() {
                    @Override
                    public Promise<Void, BleDeferredException, Void> pipeDone(BluetoothGattService bluetoothGattService) {
                        // Reached only when both adds succeeded.
                        return deferredServer.startAdvertising();
                    }
                }).fail(new FailCallback<BleDeferredException>() {
                    @Override
                    public void onFail(final BleDeferredException rejection) {
                        // A failed start rejects the action. Any other rejection, such as a start
                        // already under way, is reported as STARTED_ADVERTISING; after an add-service
                        // rejection above the action is no longer pending and nothing happens.
                        if (rejection.exceptionReason == BleDeferredException.ExceptionReason.CouldNotStartAdvertising) {
                            rejectAction(new PromiseException("Could not start advertising", PromiseException.Failure.FAILURE));
                        } else {
                            ALog.d("BluetoothConnection Already advertising, but that's ok");
                            notifyActionNoDelay(AdvertisingStatus.STARTED_ADVERTISING);
                        }
                    }
                }).done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        ALog.d("BluetoothConnection Successfully started advertising");
                        notifyActionNoDelay(AdvertisingStatus.STARTED_ADVERTISING);
                    }
                });
            }

    /**
     * A new DOUBLE_REGISTER failure is built on each call.
     */
    @Override
    protected PromiseException calledTwiceRejection() {
        return new PromiseException("Called Twice", PromiseException.Failure.DOUBLE_REGISTER);
    }

    /**
     * A new CANCEL failure is built on each call.
     */
    @Override
    protected PromiseException cancelledError() {
        return new PromiseException("Cancelled Error", PromiseException.Failure.CANCEL);
    }

    public class StartGattAdvertisingStatus
    {

    }
}
