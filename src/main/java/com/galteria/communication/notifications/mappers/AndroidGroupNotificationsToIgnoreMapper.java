/*
 * Tells the caller whether a grouped Android notification should be dropped, by checking its
 * package against a list read through the content resolver on each call. The answer is true only
 * on SDK 21 or later, for a group notification, when a listed name equals the package exactly,
 * case included.
 */
package com.galteria.communication.notifications.mappers;

import android.content.ContentResolver;

import com.galteria.communication.notifications.AndroidSBNContent;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;
import com.galteria.data.object.assistant.AndroidGroupNotificationsToIgnore;

public class AndroidGroupNotificationsToIgnoreMapper  {

    public static final int LOLLIPOP = 21;

    private ContentResolver contentResolver;

    public AndroidGroupNotificationsToIgnoreMapper(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    public boolean shouldIgnoreGroupNotification(AndroidSBNContent androidSBNContent, StreamItemBuilder streamItemBuilder) {

        AndroidGroupNotificationsToIgnore androidGroupNotificationsToIgnore = AndroidGroupNotificationsToIgnore.get(contentResolver);

        if(androidSBNContent.getPhoneSDKVersion() >= LOLLIPOP && androidSBNContent.isGroupNotification()){
            // The builder is built only to read the package name; a match returns at once, and an
            // empty list yields false.
            StreamItem si = streamItemBuilder.build();
            for(String s: androidGroupNotificationsToIgnore.getPackagesNames()) {
                if (s.equals(si.getPackage())) {
                    return true;
                }
            }
        }

        return false;
    }

}
