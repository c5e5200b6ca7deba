/*
 * Drives Android notifications through the started watch service and checks the StreamItem row
 * each one leaves behind. Each test covers one family of rules. A test first stores its setup with
 * send or a direct save: rules, contexts, favorite contacts, ignore lists or do-not-disturb. It
 * then calls notify, which edits a freshly decoded example payload, hands it to WatchHost.receive,
 * waits with NotificationsHost.settle and reads the row back by its id. A notification only sees
 * what was stored before it, so the order of calls inside each test is part of what it checks.
 */
package com.galteria.jobs.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.galteria.communication.messages.Message;
import com.galteria.communication.notifications.AndroidSBNContent;
import com.galteria.communication.notifications.NotificationContract.Notifications;
import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.data.object.assistant.ActiveRemindMeLater;
import com.galteria.data.object.assistant.AndroidGroupNotificationsToIgnore;
import com.galteria.data.object.assistant.rule.Rule;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.data.object.context.PersonalAssistantContext;
import com.galteria.olios.model.DataContract;
import com.galteria.olios.model.record.SerializedRecord;
import com.galteria.state.DoNotDisturb;
import com.galteria.stubs.WatchHost;
import com.galteria.stubs.WatchRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules Android notifications pass through on their way to a StreamItem (NotificationToStreamItemMapper): ignore
 * lists, do-not-disturb, old and group notifications, display settings, and the contextual silence rules. Each
 * notification is handed to the started service as the phone sends it; the stored StreamItem is then read back.
 */
@RunWith(WatchRunner.class)
public class NotificationRulesTest {
    /**
     * Marker-selected lines of this file carry the rule, context, favorite-contact and ignore-list
     * records that send delivers; only the first line containing a marker is used.
     */
    private static final String RULES = "examples/notifications-rules.jsonl";

    /**
     * Set by start before every test; resolver is that host's ContentResolver and serves every
     * provider read and write below.
     */
    private WatchHost host;
    private ContentResolver resolver;

    @Before
    public void start() {
        host = WatchHost.start();
        resolver = host.context().getContentResolver();
    }

    /** Sends an Android notification (the example line, re-addressed) and returns the stored item, or null. */
    private StreamItem notify(String pkg, String category, int id, long ageMillis, boolean group, int sdk, String title)
            throws Exception {
        // The example line is read and decoded again on each call, so the edits below never leak
        // into the next notify.
        Message message = NotificationsHost.example("\"type\":\"AndroidSBNContent\"");
        AndroidSBNContent content = (AndroidSBNContent) message.getPayload();
        content.setPackageName(pkg);
        content.setCategory(category);
        content.setId(id);
        // An age of 0 gives a fresh notification; TimeUnit.DAYS.toMillis(2) backdates it by
        // 172800000 ms.
        content.setDate(new Date(System.currentTimeMillis() - ageMillis));
        content.setGroupNotification(group);
        content.setPhoneSDKVersion(sdk);
        // The big title is nulled so that only the title passed in varies from call to call.
        content.setTitleBig(null);
        content.setTitle(title);
        host.receive(message);
        // Without settling, the row written on the event manager's background thread might not
        // exist yet when it is read.
        NotificationsHost.settle(host);
        // The stored id is pkg + "-chat-" + id, e.g. "com.example.chat-chat-1" for id 1; a null
        // result means no row was stored, which the drop and delete cases assert.
        return stored(pkg + "-chat-" + id);
    }

    /**
     * Fresh, not a group, phone SDK 23 and the title "Ann Lee".
     */
    private StreamItem notify(String pkg, String category, int id) throws Exception {
        return notify(pkg, category, id, 0, false, 23, "Ann Lee");
    }

    private StreamItem stored(String notificationId) {
        Cursor row = NotificationsHost.notificationRow(resolver, notificationId);
        // No matching row gives null rather than an exception, so callers can assert that a
        // notification was dropped or deleted.
        if (row == null) {
            return null;
        }
        StreamItem item = (StreamItem) Notifications.originalNotificationFromCursor(row);
        // The cursor is closed here once decoded, so callers never hold it.
        row.close();
        return item;
    }

    private void send(String marker) throws Exception {
        // The record is delivered like any phone message and settled, so it is stored before the
        // next notify runs.
        host.receive(NotificationsHost.example(RULES, marker));
        NotificationsHost.settle(host);
    }

    private static boolean silenced(StreamItem item) {
        // Both conditions are required: an item that is not launched but still vibrates does not
        // count as silenced.
        return item.getDisplayType() == StreamItem.DisplayType.LAUNCH_NONE
                && item.getVibrationType() == StreamItem.VibrationType.NONE;
    }

    /** Default and user package lists and the category list silence matching notifications only. */
    @Test
    public void ignoreListsSilence() throws Exception {
        // Baseline: a package on no list, in category "social", must still show.
        assertTrue("not silenced", !silenced(notify("com.example.chat", "social", 1)));
        // Nothing has been sent yet, so this package must be on a list present from the start.
        assertTrue("default package list", silenced(notify("com.android.phone", "social", 2)));

        send("UserSpecifiedPackagesToIgnore");
        assertTrue("user package list", silenced(notify("com.example.games", "social", 3)));

        // The category list arrives only now; the earlier notifications in this test were not
        // checked against it.
        send("CategoriesToIgnore");
        StreamItem news = notify("com.example.news", "news", 4);
        assertEquals(NotificationFilters.Category.NEWS, news.getNotificationCategory());
        assertTrue("ignored category", silenced(news));
        // Same package, other category, still shows, so the category list matches on category
        // rather than package.
        assertTrue("other category", !silenced(notify("com.example.news", "social", 5)));
    }

    /** Do-not-disturb and age silence or drop; group notifications of listed packages are deleted or ignored. */
    @Test
    public void doNotDisturbAgeAndGroups() throws Exception {
        DoNotDisturb dnd = DoNotDisturb.get(resolver);
        dnd.setEnabled(true);
        // The setting is saved through the resolver because the service reads it from there, not
        // from this object.
        dnd.save(resolver);
        assertTrue("do not disturb", silenced(notify("com.example.chat", "social", 1)));
        dnd.setEnabled(false);
        // Turned off again before the following checks so that they are not silenced by it.
        dnd.save(resolver);
        assertTrue("do not disturb off", !silenced(notify("com.example.chat", "social", 2)));

        // Ten minutes old is still stored but silenced, while two days old leaves no row at all.
        assertTrue("ten minutes old", silenced(notify("com.example.chat", "social", 3, TimeUnit.MINUTES.toMillis(10), false, 23, "x")));
        assertNull("two days old is dropped", notify("com.example.chat", "social", 4, TimeUnit.DAYS.toMillis(2), false, 23, "x"));

        // Gmail (default delete list): the group summary removes the stored item with the same id
        assertNotNull(notify("com.google.android.gm", "email", 5));
        // Same id 5 again, now as a group notification at SDK 23: the earlier row is removed, so
        // the lookup gives null.
        assertNull("group notification deletes", notify("com.google.android.gm", "email", 5, 0, true, 23, "x"));
        // Id 6 at SDK 19 keeps its row although it is a group notification.
        assertNotNull("before Lollipop groups are not deleted", notify("com.google.android.gm", "email", 6, 0, true, 19, "x"));

        AndroidGroupNotificationsToIgnore ignore = AndroidGroupNotificationsToIgnore.get(resolver);
        // The list is replaced with this single package.
        ignore.setPackagesNames(Arrays.asList("com.example.chat"));
        ignore.save(resolver);
        assertNull("ignored group notification", notify("com.example.chat", "social", 7, 0, true, 23, "x"));
        // The same package without the group flag is stored, so the ignore list applies to group
        // notifications only.
        assertNotNull("not a group notification", notify("com.example.chat", "social", 8, 0, false, 23, "x"));
    }

    /** Per-application settings pick category, stream, display type and text fields; others fall back. */
    @Test
    public void displaySettings() throws Exception {
        // A null category is passed, so SCHEDULE and the LATER stream must come from the
        // per-package settings.
        StreamItem calendar = notify("com.android.calendar", null, 1);
        assertEquals(NotificationFilters.Category.SCHEDULE, calendar.getNotificationCategory());
        assertEquals(StreamItem.StreamType.LATER, calendar.getStreamType());

        StreamItem maps = notify("com.google.android.apps.maps", null, 2);
        assertEquals(NotificationFilters.Category.LOCATION, maps.getNotificationCategory());
        assertEquals(StreamItem.DisplayType.LAUNCH_NONE, maps.getDisplayType());

        // "@@@com.galteria.test" takes the detail title from Title, then Text
        StreamItem test = notify("@@@com.galteria.test", "email", 3, 0, false, 23, "");
        // The expected string is the example payload's text, because the title passed here is
        // empty.
        assertEquals("Lunch at noon?", test.getDetailTitle());

        // An unlisted package falls back: category from "email", EARLIER stream, the title as top
        // text and the example's text as bottom text.
        StreamItem other = notify("com.example.mail", "email", 4);
        assertEquals(NotificationFilters.Category.EMAIL, other.getNotificationCategory());
        assertEquals(StreamItem.StreamType.EARLIER, other.getStreamType());
        assertEquals("Ann Lee", other.getOverviewTopText());
        assertEquals("Lunch at noon?", other.getOverviewBottomText());
    }

    /** A silence rule applies in its context only, spares VIP senders, and with "remind" hides and records a reminder. */
    @Test
    public void contextualSilenceRules() throws Exception {
        // Pairing is set to an Android device before any rule arrives; the next test uses the
        // other pairing status.
        PairingProgress.updateStatus(PairingProgress.PAIRING_STATUS_PAIRED_TO_ANDROID_DEVICE, null, resolver);
        send("\"objectId\":\"quiet-at-work\"");
        send("\"objectId\":\"remind-at-work\"");
        send("FavoriteContacts");
        // Both rules and the favorites are stored, but with no context yet the notification still
        // shows.
        assertTrue("no context yet", !silenced(notify("com.example.chat", "social", 1, 0, false, 23, "Bob")));

        send("PersonalAssistantContext");
        assertTrue("at work", silenced(notify("com.example.chat", "social", 2, 0, false, 23, "Bob")));
        // Only the title differs from the silenced case, so "Ann Lee" must match the favorite
        // contacts sent above.
        assertTrue("VIP sender", !silenced(notify("com.example.chat", "social", 3, 0, false, 23, "Ann Lee")));
        // Same sender and context, but a category the rule does not cover.
        assertTrue("other category", !silenced(notify("com.example.chat", "messaging", 4, 0, false, 23, "Bob")));

        StreamItem reminded = notify("com.example.mail", "email", 5, 0, false, 23, "Bob");
        // Hidden here is DisplayType.NONE, not the LAUNCH_NONE that silenced checks, and exactly
        // one active reminder row is recorded.
        assertEquals(StreamItem.DisplayType.NONE, reminded.getDisplayType());
        assertEquals(1, ActiveRemindMeLater.activeRemindMeLaters(resolver).size());
    }

    /** Paired to an iPhone, a change of context applies the silence rules too. */
    @Test
    public void contextChangeAppliesRulesWhenPairedToIphone() throws Exception {
        PairingProgress.updateStatus(PairingProgress.PAIRING_STATUS_PAIRED_TO_IOS_DEVICE, null, resolver);
        send("\"objectId\":\"quiet-at-work\"");
        send("PersonalAssistantContext");
        // Only one rule and the context were sent, and no notification came before the context;
        // the rule still applies under this pairing status.
        assertTrue("at work", silenced(notify("com.example.chat", "social", 1, 0, false, 23, "Bob")));
    }

    /** With the provider's caches empty, as after a restart, a rule or context looked up alone hides no other. */
    @Test
    public void allRulesAndContextsAreReadAfterARestart() throws Exception {
        send("\"objectId\":\"quiet-at-work\"");
        send("\"objectId\":\"remind-at-work\"");
        send("PersonalAssistantContext");
        // A second context, "time", is saved locally, so two contexts exist alongside the two
        // rules.
        new PersonalAssistantContext("time", "weekDay").save(resolver);
        // This delete with the clearDatabase query parameter is what the test relies on to empty
        // the provider's caches before the single lookups.
        resolver.delete(new Uri.Builder().scheme(DataContract.SCHEME).authority(DataContract.AUTHORITY)
                .appendQueryParameter("clearDatabase", "clearDatabase").build(), null, null);
        // One rule and one context are looked up alone first; the counts below must not be limited
        // to these cached entries.
        SerializedRecord.firstSerializedRecord("quiet-at-work", null, resolver);
        PersonalAssistantContext.personalAssistantContext(resolver, "time");
        // 2 = "quiet-at-work" plus "remind-at-work"; the next assertion's 2 = the sent context
        // plus "time".
        assertEquals(2, Rule.getAllRules(resolver).size());
        assertEquals(2, PersonalAssistantContext.allRecords(resolver).size());
    }
}
