/*
 * Accepts any RemoteAction payload and runs it off the caller's thread: the constructor starts a
 * dedicated HandlerThread, and handle posts one RemoteActionTask per message to its looper, which
 * runs the tasks one at a time in posting order.
 */
package com.galteria.bluetooth.message_handlers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.communication.notifications.new_notifications.RemoteActions.RemoteAction;

/**
 * Runs each received {@link RemoteAction} on a handler backed by its own HandlerThread.
 */
public class RemoteActionHandler implements MessageHandler {
    private Handler mHandler;
    private HandlerThread mHandlerThread;

    public RemoteActionHandler() {
        mHandlerThread = new HandlerThread("RemoteActionHandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    @Override
    public boolean canHandle(Message message) {
        return message.getPayload() instanceof RemoteAction;
    }

    @Override
    public void handle(Context context, Message message) {
        // Only the application context is kept, since the task may run after the caller has
        // returned.
        mHandler.post(new RemoteActionTask(context.getApplicationContext(), message));
    }

    @Override
    public void register() {

    }

    @Override
    public void unregister() {

    }

    private static class RemoteActionTask implements Runnable {

        private Context mContext;
        private Message mMessage;

        public RemoteActionTask(Context context, Message message) {
            mContext = context;
            mMessage = message;
        }

        @Override
        public void run() {
            RemoteAction action = (RemoteAction) mMessage.getPayload();
            // The current wall-clock time is taken when the task runs, not when the message
            // arrived.
            action.runAction(mContext, System.currentTimeMillis());
        }
    }
}
