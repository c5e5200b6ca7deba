/*
 * Wraps a single client.writeCharacteristic call in a BleRequest promise. makeRequest starts the
 * write and, on the main handler, turns its done callback into a resolve with null and its fail
 * callback into a WriteCharacteristicFailed rejection. cancel aborts the client write and posts a
 * Cancelled rejection. Only one request may be pending per instance.
 */
package com.galteria.bluetooth.ble.promise.communication;

import android.os.Handler;

import com.galteria.bluetooth.ble.promise.BleClient;
import com.galteria.bluetooth.ble.promise.BleDeferredException;
import com.galteria.communication.messages.Message;
import com.galteria.data.object.analytics.DumpsysBatteryStatsHelper;
import com.galteria.util.ALog;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Basically a wrapper for writeCharacteristic.
 */
public class ControlCharacteristicActionRequest implements BleRequest {

    private Handler mainHandler;
    /**
     * The write to perform; its characteristicUUID must be non-null because makeRequest logs it.
     */
    BleClient.CharacteristicChange characteristicChange;
    private Deferred<Message, BleRequestException, Void> deferred;
    private BleClient client;

    public ControlCharacteristicActionRequest(BleClient.CharacteristicChange characteristicChange, Handler mainHandler, BleClient client) {
        this.characteristicChange = characteristicChange;
        this.mainHandler = mainHandler;
        this.client = client;
    }

    /**
     * The client write is cancelled at once, while the rejection is only posted, so a result
     * already posted by the write callbacks may settle the promise first.
     */
    @Override
    public void cancel() {

        client.cancelWriteCharacteristic();

        //Reject the deferred request on the main thread
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (deferred != null && deferred.isPending()) {
                    deferred.reject(new BleRequestException("Rejected the ActionRequest", BleRequestException.ExceptionReason.Cancelled));
                }
            }
        });
    }

    /**
     * The call is logged before the pending check, so calls rejected with CalledTwice are logged
     * too.
     */
    @Override
    public Promise<Message, BleRequestException, Void> makeRequest() {
        final Deferred<Message, BleRequestException, Void> deferredNew = new DeferredObject<>();

        Promise<Message, BleRequestException, Void> promise = deferredNew.promise();

        DumpsysBatteryStatsHelper.getInstance().log("bt_update=action_reqst char=%s", characteristicChange.characteristicUUID.toString());

        if (deferred != null && deferred.isPending()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if ((deferredNew != null && deferredNew.isPending())) {
                        deferredNew.reject(new BleRequestException("An ActionRequest is already running", BleRequestException.ExceptionReason.CalledTwice));
                    }
                }
            });
        } else {
            deferred = deferredNew;
            // The callbacks settle deferredNew, the deferred of this call, so they never touch a
            // later request's deferred. Each one checks isPending because cancel may already have
            // rejected it.
            client.writeCharacteristic(characteristicChange).done(new DoneCallback<BleClient.CharacteristicChange>() {
                @Override
                public void onDone(BleClient.CharacteristicChange result) {
                    ALog.d("Successfully wrote control characteristic");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (deferredNew.isPending()) {
                                deferredNew.resolve(null);
                            }
                        }
                    });
                }
            }).fail(new FailCallback<BleDeferredException>() {
                @Override
                public void onFail(final BleDeferredException result) {
                    ALog.e("Error writing the control characteristic");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (deferredNew.isPending()) {
                                // The client's BleDeferredException is kept as the data object
                                // with status 0, so callers can read the underlying cause.
                                deferredNew.reject(new BleRequestException("Unable to write the action", BleRequestException.ExceptionReason.WriteCharacteristicFailed, new BleRequestException.BleRequestExceptionData() {
                                    @Override
                                    public int status() {
                                        return 0;
                                    }

                                    @Override
                                    public Object object() {
                                        return result;
                                    }
                                }));
                            }
                        }
                    });
                }
            });
        }

        return promise;
    }
}
