/*
 * Silences a stream item whose category is in the ignore list, which is read through the content
 * resolver on each map call. It reads the category already on the builder, such as the one
 * DisplaySettingsApplicationMapper sets, and marks the builder silenced in place.
 */
package com.galteria.communication.notifications.mappers;

import android.content.ContentResolver;

import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;
import com.galteria.data.object.assistant.CategoriesToIgnore;

public class CategoriesToIgnoreMapper implements AssistantMapper {


    private ContentResolver contentResolver;

    public CategoriesToIgnoreMapper(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }


    @Override
    public void map(StreamItemBuilder streamItemBuilder, Object originalObject) {

        CategoriesToIgnore categoriesToIgnore = CategoriesToIgnore.get(contentResolver);

        //we want to silence notifications of categories
        StreamItem si = streamItemBuilder.build();
        for(NotificationFilters.Category c: categoriesToIgnore.getCategoriesToIgnore()) {
            // Categories are enum values, so == is an exact match; further matches only repeat
            // setSilenced.
            if (si.getNotificationCategory() == c) {
                streamItemBuilder.setSilenced();
            }
        }
    }

}
