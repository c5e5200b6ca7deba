package com.galteria.bluetooth.events.eventfilters;

import com.galteria.bluetooth.events.EventFilterContainer;

/**
 * EventFilters get to veto or signal that they are not sure about whether to broadcast a
 * notification over Bluetooth or not.  They get to "see" all notifications regardless of what
 * they may vote on sending.
 */

public interface EventFilter {

    // Feedback about what to do with the notification data.
    enum FilterFeedback {
        POST,           // post the notification
        /**
         * WAIT_TO_POST lets a filter defer its vote until later notifications reach it through
         * notificationReceived.
         */
        WAIT_TO_POST,   // future notifications are needed to know whether to post this one
        /**
         * NEVER_POST is the veto described above.
         */
        NEVER_POST      // do not post this notification
    }

    // To help with consistency across implementations,
    //
    //    1. a filter SHOULD NOT modify the container passed
    //    2. a filter SHOULD always return the same value for the same data

    FilterFeedback shouldBroadcast(EventFilterContainer event);

    // Lets filters see every received notification.
    void notificationReceived(EventFilterContainer event);

}
