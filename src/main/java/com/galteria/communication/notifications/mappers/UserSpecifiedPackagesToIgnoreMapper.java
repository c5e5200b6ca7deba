/*
 * Silences items whose package is in the user-specified ignore list, read through the content
 * resolver on each map call. It works like the default-package mapper but draws on a separate
 * list.
 */
package com.galteria.communication.notifications.mappers;

import android.content.ContentResolver;

import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;
import com.galteria.data.object.assistant.UserSpecifiedPackagesToIgnore;

public class UserSpecifiedPackagesToIgnoreMapper implements AssistantMapper {

    private ContentResolver contentResolver;

    public UserSpecifiedPackagesToIgnoreMapper(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    @Override
    public void map(StreamItemBuilder streamItemBuilder, Object originalObject) {

        UserSpecifiedPackagesToIgnore userSpecifiedPackagesToIgnore = UserSpecifiedPackagesToIgnore.get(contentResolver);

        //we want to silence notifications from these packages
        StreamItem si = streamItemBuilder.build();
        // The comparison ignores case and stops at the first hit; an empty list leaves the item
        // unsilenced.
        for(String pkg: userSpecifiedPackagesToIgnore.getPackagesToIgnore()) {
            if (pkg.equalsIgnoreCase(si.getPackage())) {
                streamItemBuilder.setSilenced();
                break;
            }
        }
    }

}
