/*
 * Handles a received SoftwareProfile by announcing each of its packages as an available update.
 */
package com.galteria.bluetooth.message_handlers;

import android.content.Context;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.controller.unit.SoftwareUpdater;
import com.galteria.data.object.unit.SoftwarePackage;
import com.galteria.data.object.unit.SoftwareProfile;

public class SoftwareProfileHandler implements MessageHandler {

    @Override
    public boolean canHandle(Message message) {
        return message.getPayload() instanceof SoftwareProfile;
    }

    @Override
    public void handle(Context context, Message message) {
        // The cast relies on canHandle having accepted the payload.
        SoftwareProfile softwareProfile = (SoftwareProfile) message.getPayload();
        // Each package gets its own SoftwareUpdater, created and notified in list order; an empty
        // package list does nothing.
        for (SoftwarePackage softwarePackage : softwareProfile.getSoftwarePackages()) {
            SoftwareUpdater softwareUpdater = new SoftwareUpdater(context, softwarePackage);
            softwareUpdater.softwareUpdateAvailable(softwarePackage);
        }
    }

    @Override
    public void register() {

    }

    @Override
    public void unregister() {

    }
}
