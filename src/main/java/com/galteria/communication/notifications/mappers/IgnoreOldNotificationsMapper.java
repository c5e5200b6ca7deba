/*
 * Silences items created more than two minutes away from the current clock time. The gap is an
 * absolute difference, so timestamps more than two minutes in the future are silenced too.
 */
package com.galteria.communication.notifications.mappers;

import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class IgnoreOldNotificationsMapper implements AssistantMapper  {

    private static final Long SILENCE_NOTIFICATIONS_AGE = TimeUnit.MINUTES.toMillis(2);

    @Override
    public void map(StreamItemBuilder streamItemBuilder, Object originalObject) {

        StreamItem si = streamItemBuilder.build();

        //we want to silence old notifications
        long now = Calendar.getInstance().getTime().getTime();
        // For example, an item created 121 seconds ago gives 121000 ms, above the 120000 ms limit,
        // so it is silenced; exactly 120000 ms is kept.
        long differenceWatchFacingNow = Math.abs(now - si.getDateCreated().getTime());

        if (differenceWatchFacingNow > SILENCE_NOTIFICATIONS_AGE) {
            streamItemBuilder.setSilenced();
        }

    }

}
