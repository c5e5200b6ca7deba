/*
 * Passes a single received SoftwarePackage to a new SoftwareUpdater, which is told that an update
 * is available.
 */
package com.galteria.bluetooth.message_handlers;

import android.content.Context;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.controller.unit.SoftwareUpdater;
import com.galteria.data.object.unit.SoftwarePackage;

public class SoftwarePackageHandler implements MessageHandler {

    @Override
    public boolean canHandle(Message message) {
        return message.getPayload() instanceof SoftwarePackage;
    }

    @Override
    public void handle(Context context, Message message) {
        // The cast relies on canHandle; a fresh updater is made for every message, and the package
        // goes both to its constructor and to softwareUpdateAvailable.
        SoftwarePackage softwarePackage = (SoftwarePackage) message.getPayload();
        SoftwareUpdater softwareUpdater = new SoftwareUpdater(context, softwarePackage);
        softwareUpdater.softwareUpdateAvailable(softwarePackage);
    }

    @Override
    public void register() {

    }

    @Override
    public void unregister() {

    }
}
