/*
 * Silences items whose source package appears in the default ignore list, which is read through
 * the content resolver on each map call. It builds the item only to read its package, and marks
 * the builder silenced in place.
 */
package com.galteria.communication.notifications.mappers;

import android.content.ContentResolver;

import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;
import com.galteria.data.object.assistant.DefaultPackagesToIgnore;

public class DefaultPackagesToIgnoreMapper implements AssistantMapper {


    private ContentResolver contentResolver;

    public DefaultPackagesToIgnoreMapper(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    @Override
    public void map(StreamItemBuilder streamItemBuilder, Object originalObject) {

        DefaultPackagesToIgnore packagesToIgnore = DefaultPackagesToIgnore.get(contentResolver);

        //we want to silence notifications from these packages
        StreamItem si = streamItemBuilder.build();
        for(String pkg: packagesToIgnore.getPackagesToIgnore()) {
            // The match ignores case, so upper- and lower-case spellings of a package count as the
            // same; the first match is enough, hence the break.
            if (pkg.equalsIgnoreCase(si.getPackage())) {
                streamItemBuilder.setSilenced();
                break;
            }
        }
    }

}
