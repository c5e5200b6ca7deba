/*
 * Contract for a component that decides whether it accepts a Message, processes it with an Android
 * Context, and can be registered and unregistered.
 */
package com.galteria.communication.messages.handlers;

import android.content.Context;

import com.galteria.communication.messages.Message;

public interface MessageHandler {

    public boolean canHandle(Message aMessage);

    public void handle(Context aContext, Message aMessage);

    public void register();

    public void unregister();
}
