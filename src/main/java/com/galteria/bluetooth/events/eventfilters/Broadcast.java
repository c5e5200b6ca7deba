package com.galteria.bluetooth.events.eventfilters;

import com.galteria.bluetooth.events.EventFilterContainer;

import java.util.HashSet;
import java.util.Set;

/**
 * Figure out if a olio bluetooth event should be broadcast
 */

public class Broadcast implements EventFilter {
    /**
     * These are packages for which we don't want to do a bluetooth broadcast right away.
     */
    static Set<String> packagesToSkip = new HashSet<>();
    static {
        // Entries are full package names. The set is static, so every Broadcast instance shares
        // the same list.
        packagesToSkip.add("com.htc.usage");
    }

    @Override
    public FilterFeedback shouldBroadcast(EventFilterContainer container) {
        return null;
    }

    @Override
    public void notificationReceived(EventFilterContainer container) {

    }
}
