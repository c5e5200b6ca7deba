/*
 * Hides items whose notification id matches one of the active remind-me-later records, which are
 * read through the content resolver on each call. For Android items the id is the package-tag-id
 * string that DisplaySettingsApplicationMapper sets, which is also the id stored in its
 * remind-me-later action.
 */
package com.galteria.communication.notifications.mappers;

import android.content.ContentResolver;

import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;
import com.galteria.data.object.assistant.ActiveRemindMeLater;

import java.util.List;

public class RemindMeLaterMapper implements AssistantMapper {


    private ContentResolver contentResolver;

    public RemindMeLaterMapper(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }


    @Override
    public void map(StreamItemBuilder streamItemBuilder, Object originalObject) {
        List<ActiveRemindMeLater> activeRemindMeLaters = ActiveRemindMeLater.activeRemindMeLaters(contentResolver);

        //we want to silence notifications if incomming notification Id matches a Notification Id in
        //Actions List
        StreamItem si = streamItemBuilder.build();
        String notificationId = si.getNotificationId();
        for(ActiveRemindMeLater rml: activeRemindMeLaters) {
            // The match is exact and case-sensitive. A match sets display and vibration to NONE
            // rather than silencing, and several matches give the same result.
            if (notificationId.equals(rml.getNotificationId())) {
               streamItemBuilder.setDisplayType(StreamItem.DisplayType.NONE);
               streamItemBuilder.setVibrationType(StreamItem.VibrationType.NONE);
            }
        }
    }

}
