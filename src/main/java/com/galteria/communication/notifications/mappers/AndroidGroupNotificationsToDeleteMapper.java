/*
 * Decides whether an incoming Android notification should become a delete message instead of the
 * action the caller already chose. getAction reads the package list through the content resolver
 * on each call. It overrides the action only for a group notification on SDK 21 or later whose
 * package exactly equals a listed name, case included.
 */
package com.galteria.communication.notifications.mappers;

import android.content.ContentResolver;

import com.galteria.communication.messages.Message;
import com.galteria.communication.notifications.AndroidSBNContent;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;
import com.galteria.data.object.assistant.AndroidGroupNotificationsToDelete;

public class AndroidGroupNotificationsToDeleteMapper {

    public static final int LOLLIPOP = 21;

    private ContentResolver contentResolver;

    public AndroidGroupNotificationsToDeleteMapper(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    public Message.Action getAction(AndroidSBNContent androidSBNContent, StreamItemBuilder streamItemBuilder, Message.Action action) {

        AndroidGroupNotificationsToDelete androidGroupNotificationsToDelete = AndroidGroupNotificationsToDelete.get(contentResolver);

        // Unless both conditions hold, the caller's action is returned unchanged.
        if(androidSBNContent.getPhoneSDKVersion() >= LOLLIPOP && androidSBNContent.isGroupNotification()){
            StreamItem si = streamItemBuilder.build();
            for(String s: androidGroupNotificationsToDelete.getPackagesNames()) {
                // Any later match only repeats the same assignment.
                if (s.equals(si.getPackage())) {
                    action = Message.Action.DELETE;
                }
            }
        }

        return action;
    }

}
