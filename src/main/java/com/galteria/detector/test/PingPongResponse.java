/*
 * Turns one ping-pong round trip with the phone into a single-shot promise: it listens for the
 * reply broadcast, sends a PingPong message, and rejects if no reply comes in time.
 * additionalPromise sets up the receiver and a RecoveryTimer before enqueueing the message, and
 * onResolve and onReject both tear them down through unregister.
 */
package com.galteria.detector.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.galteria.bluetooth.ble.promise.framework.SingleActionObject;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.data.object.test.PingPong;
import com.galteria.server.RequestManager;
import com.galteria.util.ALog;
import com.galteria.util.RecoveryTimer;

import java.util.UUID;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;

public class PingPongResponse extends
        SingleActionObject<PingPong, Void, Void, PingPongResponse.ExtraObject> {
    RecoveryTimer timer;
    private PingPongBroadcastReceiver pingPongBroadcastReceiver;

    /**
     * The receiver and timer are set up before the message is enqueued, so a reply that arrives at
     * once is not missed, and a lost request still ends in rejection after extraObject.timeout
     * milliseconds, for example 30000 from BluetoothTest.
     */
    @Override protected void additionalPromise(final Deferred<PingPong, Void, Void> deferredObject,
                                               final Promise<PingPong, Void, Void> promise,
                                               final PingPongResponse.ExtraObject extraObject) {
        this.pingPongBroadcastReceiver = new PingPongBroadcastReceiver();
        this.getContext().registerReceiver(this.pingPongBroadcastReceiver,
                new IntentFilter("com.galteria.bluetoothancs.BluetoothTestMessage"));

        this.timer = new RecoveryTimer("com.galteria.PingPongResponseRecovery");
        this.timer.init(this.getContext(), extraObject.handler);
        this.timer.startOrRestart(extraObject.timeout, new Runnable() {
            @Override
            public void run() {
                rejectAction(null);
            }
        });
        // The outgoing PingPong carries the current time and a fresh random UUID string.
        final PingPong pingPong =
                new PingPong(0L, System.currentTimeMillis(), UUID.randomUUID().toString());
        final Message pingpongMessage =
                new MessageBuilder().setDestination("phone").setPayload(pingPong).setSource("watch").build();
        RequestManager.enqueueRequest(this.getContext(), pingpongMessage);
    }

    @Override
    protected Void calledTwiceRejection() {
        return null;
    }

    /**
     * Runs on both resolve and reject to remove the reply receiver and stop and dispose the
     * timeout timer.
     */
    private void unregister() {
        if (this.getContext() != null) {
            this.getContext().unregisterReceiver(this.pingPongBroadcastReceiver);
        }
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.dispose();
        }
    }

    @Override
    protected void onResolve() {
        this.unregister();
    }

    @Override
    protected void onReject() {
        this.unregister();
    }

    @Override
    protected Void cancelledError() {
        return null;
    }

    public static class ExtraObject {
        public Handler handler;
        /**
         * Milliseconds before the timer rejects the promise.
         */
        public long timeout;

        public ExtraObject(final Handler handler, final long timeout) {
            this.handler = handler;
            this.timeout = timeout;
        }
    }

    private class PingPongBroadcastReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(final Context context, final Intent intent) {
            ALog.vTag("BluetoothTestVerbose", "received intent");
            final Message message = (Message) intent.getSerializableExtra("message_extra");
            // Intents without a Message in message_extra, or with another payload type, are
            // ignored; any PingPong payload resolves the promise, whatever its test ID.
            if (message != null && message.getPayload() != null
                    && message.getPayload() instanceof PingPong) {
                ALog.vTag("BluetoothTestVerbose", "received instance of ping pong: %s",
                        ((PingPong) message.getPayload()).getTestId());
                PingPongResponse.this.resolveActionDelayed((PingPong) message.getPayload());
            }
        }
    }

}
