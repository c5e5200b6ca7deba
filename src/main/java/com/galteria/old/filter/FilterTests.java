/*
 * Tests FilterManager with real Filter messages and an Android test context. One test covers list
 * management: adding, removing, deleting an absent filter, and a repeated create that must replace
 * rather than duplicate. The other test runs one notification through applyFiltersToNotification
 * as filters accumulate. It checks that only filters whose select clauses match change
 * vibrationType, displayType and priority, and that the encoded data still equals the
 * notification.
 */
package com.galteria.old.filter;

import android.content.ContentValues;
import android.test.AndroidTestCase;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.messages.filters.Filter;
import com.galteria.communication.messages.filters.FilterBuilder;
import com.galteria.communication.notifications.NotificationContract;
import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;

/**
 * Class to test our filtering functionality
 */
public class FilterTests extends AndroidTestCase {
    /**
     * Selects rows whose category (the functionality column) is SOCIAL and sets their displayType
     * to LAUNCH_DETAIL.
     */
    private Filter getFilter1() {
        FilterBuilder builder = new FilterBuilder();
        return builder
                .setIdentifier("filter1")
                .addSelectClause(Filter.SelectField.CATEGORY,
                        Filter.FilterOperation.EQUALS,
                        NotificationFilters.Category.SOCIAL.toString())
                .addUpdateClause(Filter.UpdateField.DISPLAY_TYPE,
                        StreamItem.DisplayType.LAUNCH_DETAIL.toString())
                .build();
    }

    /**
     * Selects rows in package "com.test.package" and sets two columns at once, priority "1" and
     * vibrationType REPEAT.
     */
    private Filter getFilter2() {
        FilterBuilder builder = new FilterBuilder();
        return builder
                .setIdentifier("filter2")
                .addSelectClause(Filter.SelectField.PACKAGE,
                        Filter.FilterOperation.EQUALS,
                        "com.test.package")
                .addUpdateClause(Filter.UpdateField.PRIORITY, Integer.toString(1))
                .addUpdateClause(Filter.UpdateField.VIBRATION_TYPE, StreamItem.VibrationType.REPEAT.toString())
                .build();
    }

    public void testAddingAndRemovingFilters() throws Exception {
        Filter filter1 = getFilter1();
        Filter filter2 = getFilter2();

        Message message1 = new MessageBuilder()
                .setAction(Message.Action.CREATE_OR_UPDATE)
                .setPayload(filter1)
                .build();

        FilterManager manager = new FilterManager(getContext(), NotificationContract.Notifications.CONTENT_URI);
        manager.filterReceived(message1);

        Message message2 = new MessageBuilder()
                .setAction(Message.Action.CREATE_OR_UPDATE)
                .setPayload(filter2)
                .build();

        manager.filterReceived(message2);

        assertEquals(2, manager.filters.size());
        // Confirms that new identifiers are appended in arrival order.
        assertEquals(filter1, manager.filters.get(0));
        assertEquals(filter2, manager.filters.get(1));

        Message message2Delete = new MessageBuilder()
                .setAction(Message.Action.DELETE)
                .setPayload(filter2)
                .build();

        // A DELETE message also makes the manager re-filter the notifications content URI, so this
        // step uses the content provider too.
        manager.filterReceived(message2Delete);
        assertEquals(1, manager.filters.size());
        assertEquals(filter1, manager.filters.get(0));

        Message message1Delete = new MessageBuilder()
                .setAction(Message.Action.DELETE)
                .setPayload(filter1)
                .build();
        manager.filterReceived(message1Delete);
        assertEquals(0, manager.filters.size());

        // Deleting an already-removed filter finds index -1 and leaves the list empty.
        manager.filterReceived(message1Delete);

        message2 = new MessageBuilder()
                .setAction(Message.Action.CREATE_OR_UPDATE)
                .setPayload(filter2)
                .build();

        manager.filterReceived(message2);
        // The second create matches filter2 by identifier and replaces it at index 0.
        manager.filterReceived(message2); //Test that it doesn't double-add

        assertEquals(1, manager.filters.size());
        assertEquals(filter2, manager.filters.get(0));
    }

    public void testFilterUpdates() throws Exception {
        StreamItem notification1 = new StreamItemBuilder()
                .setDetailTitle("Title")
                .setDetailText("Text")
                .setNotificationCategory(NotificationFilters.Category.SOCIAL)
                .setPackageName("not the test package")
                .setPriority(10)
                .setVibrationType(StreamItem.VibrationType.NONE)
                .setDisplayType(StreamItem.DisplayType.NONE)
                .setStreamType(StreamItem.StreamType.EARLIER)
                .build();


        FilterManager manager = new FilterManager(getContext(), NotificationContract.Notifications.CONTENT_URI);

        // With no filters loaded, the row comes back with the values it was inserted with.
        ContentValues filtered = manager.applyFiltersToNotification(notification1);
        assertEquals(StreamItem.VibrationType.NONE.toString(), filtered.getAsString("vibrationType"));
        assertEquals(StreamItem.DisplayType.NONE.toString(), filtered.getAsString("displayType"));
        assertEquals(10, filtered.getAsInteger("priority").intValue());
        // Checks that the `data` blob survives the temporary-table round trip unchanged.
        assertEquals(notification1, MessagePayload.decode(filtered.getAsByteArray("data")));

        Message message1 = new MessageBuilder()
                .setAction(Message.Action.CREATE_OR_UPDATE)
                .setPayload(getFilter1())
                .build();
        manager.filterReceived(message1);
        // The notification's category is SOCIAL, so filter1's WHERE clause matches and only
        // displayType changes.
        filtered = manager.applyFiltersToNotification(notification1);
        assertEquals(StreamItem.VibrationType.NONE.toString(), filtered.getAsString("vibrationType"));
        assertEquals(StreamItem.DisplayType.LAUNCH_DETAIL.toString(), filtered.getAsString("displayType"));
        assertEquals(10, filtered.getAsInteger("priority").intValue());
        assertEquals(notification1, MessagePayload.decode(filtered.getAsByteArray("data")));

        Message message2 = new MessageBuilder()
                .setAction(Message.Action.CREATE_OR_UPDATE)
                .setPayload(getFilter2())
                .build();
        manager.filterReceived(message2);
        // Filter2 runs too, but "not the test package" fails its package condition, so priority
        // stays 10 and vibration stays NONE.
        filtered = manager.applyFiltersToNotification(notification1);
        assertEquals(StreamItem.VibrationType.NONE.toString(), filtered.getAsString("vibrationType"));
        assertEquals(StreamItem.DisplayType.LAUNCH_DETAIL.toString(), filtered.getAsString("displayType"));
        assertEquals(10, filtered.getAsInteger("priority").intValue());
        assertEquals(notification1, MessagePayload.decode(filtered.getAsByteArray("data")));

        // Once the package matches, both filters apply in order: displayType becomes
        // LAUNCH_DETAIL, vibrationType REPEAT and priority 1.
        notification1.setPackage("com.test.package");
        filtered = manager.applyFiltersToNotification(notification1);
        assertEquals(StreamItem.VibrationType.REPEAT.toString(), filtered.getAsString("vibrationType"));
        assertEquals(StreamItem.DisplayType.LAUNCH_DETAIL.toString(), filtered.getAsString("displayType"));
        assertEquals(1, filtered.getAsInteger("priority").intValue());
        assertEquals(notification1, MessagePayload.decode(filtered.getAsByteArray("data")));

    }
}
