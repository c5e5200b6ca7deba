/*
 * Checks, on a Robolectric-run watch host, when a remind-me-later reminder is created, when it
 * fires and when a rule's reminders are released. Setup stores two cards: the example card as
 * "mail-1" and a copy relabelled "social-1" in the SOCIAL category. The helpers send a message and
 * then settle: location() stores a context, tap() sends a remind-me-later action, and reminders()
 * and card() read the results back through the content resolver. Each test changes contexts, rules
 * and taps in a set order, then checks the stored reminders and each card's display type.
 */
package com.galteria.jobs.phonedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.AndroidSBNContent;
import com.galteria.communication.notifications.NotificationContract;
import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.data.object.assistant.ActiveRemindMeLater;
import com.galteria.data.object.assistant.rule.ContextContainer;
import com.galteria.data.object.assistant.rule.RemindMeLaterRule;
import com.galteria.data.object.assistant.rule.Rule;
import com.galteria.data.object.assistant.rule.SilenceNotificationsRule;
import com.galteria.data.object.assistant.rule.SilenceNotificationsRuleBuilder;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.context.PersonalAssistantContext;
import com.galteria.stubs.WatchHost;
import com.galteria.stubs.WatchRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** When a remind-me-later is made, when it fires, and when a rule's reminders are let go. */
@RunWith(WatchRunner.class)
public class RemindMeLaterRulesTest {
    private WatchHost host;
    private ContentResolver resolver;

    @Before
    public void start() throws Exception {
        host = WatchHost.start();
        resolver = host.context().getContentResolver();
        // The example is decoded a second time below, so the copy can be relabelled while the
        // first card keeps its own id.
        host.receive(PhoneData.example("DoubleSidedCardNotification"));
        StreamItem social = (StreamItem) PhoneData.example("DoubleSidedCardNotification").getPayload();
        social.setNotificationId("social-1");
        social.setNotificationCategory(NotificationFilters.Category.SOCIAL);
        send(social);
        // Both cards must exist before any test taps them; otherwise the tap would find no
        // notification to put off.
        assertTrue(PhoneData.await(() -> card("mail-1") != null && card("social-1") != null));
    }

    private void send(MessagePayload payload) {
        host.receive(new MessageBuilder().setDestination("watch").setPayload(payload).build());
    }

    /**
     * Waits until the provider holds the new value, then settles, so jobs set off by the context
     * change finish before the caller asserts.
     */
    private void location(String value) {
        send(new PersonalAssistantContext("location", value));
        PhoneData.await(() -> {
            PersonalAssistantContext stored = PersonalAssistantContext.personalAssistantContext(resolver, "location");
            return stored != null && value.equals(stored.getContextValue());
        });
        PhoneData.settle();
    }

    private RemindMeLaterRule rule() throws Exception {
        return (RemindMeLaterRule) PhoneData.example("RemindMeLaterRule").getPayload();
    }

    private void tap(String notificationId) throws Exception {
        Message tap = PhoneData.example("RemindMeLaterAction");
        ((com.galteria.communication.actions.RemindMeLaterAction) tap.getPayload()).setNotificationId(notificationId);
        host.receive(tap);
        // Settling here lets the reminder be written before the test reads reminders().
        PhoneData.settle();
    }

    private StreamItem card(String notificationId) {
        return (StreamItem) NotificationContract.Notifications.originalNotificationForId(resolver, notificationId);
    }

    private List<ActiveRemindMeLater> reminders() {
        return ActiveRemindMeLater.activeRemindMeLaters(resolver);
    }

    @Test
    public void madeOnlyWhereAnEnabledRuleMatches() throws Exception {
        // No rules from the phone: the built-in ones apply, and a place they don't know counts as "unknown".
        location("gym");
        // With no phone rule, "gym" matches no built-in place, so the reminder is armed for both
        // home and work.
        tap("mail-1");
        assertEquals(Arrays.asList(new ContextContainer("location", "home"), new ContextContainer("location", "work")),
                reminders().get(0).getContextContainers());
        // Clears the reminder so the next section starts from an empty list.
        ActiveRemindMeLater.delete(resolver, "mail-1");

        // The phone's rule: email, at home.
        RemindMeLaterRule rule = rule();
        send(rule);
        location("home");
        // The phone rule covers email only, so tapping the SOCIAL card at home creates nothing.
        tap("social-1");
        assertTrue("other category", reminders().isEmpty());
        location("work");
        // The email card at work is outside the rule's place.
        tap("mail-1");
        assertTrue("other place", reminders().isEmpty());
        rule.setEnabled(false);
        send(rule);
        location("home");
        tap("mail-1");
        // Same card and place as a match, but the rule is disabled.
        assertTrue("rule switched off", reminders().isEmpty());

        rule.setEnabled(true);
        // With "all" and the location still home from the last step, the social card now matches.
        rule.setCategories(Collections.singletonList("all"));
        send(rule);
        // send() does not settle, so the rule change is processed here before the tap.
        PhoneData.settle();
        tap("social-1");
        assertEquals(1, reminders().size());
        assertEquals("social-1", reminders().get(0).getNotificationId());
        // The reminder waits for the place it was not made at: made at home, it fires at work.
        assertEquals(Collections.singletonList(new ContextContainer("location", "work")), reminders().get(0).getContextContainers());
    }

    @Test
    public void firesOnceWhenItsContextComes() throws Exception {
        send(rule());
        location("home");
        tap("mail-1");
        assertEquals(1, reminders().size());

        // Other contexts leave it armed.
        send(new PersonalAssistantContext("calendar", "meeting"));
        location("gym");
        assertEquals(1, reminders().size());
        assertNotEquals(StreamItem.DisplayType.LAUNCH_DETAIL, card("mail-1").getDisplayType());

        // Its place, in any case, shows the mail again once and ends the reminder and its summary card.
        location("WORK");
        assertTrue(PhoneData.await(() -> reminders().isEmpty()));
        assertTrue(PhoneData.await(() -> card("mail-1").getDisplayType() == StreamItem.DisplayType.LAUNCH_DETAIL));
        assertEquals(StreamItem.VibrationType.ONCE, card("mail-1").getVibrationType());
        // The summary card for put-off items goes once no reminder is left, and comes back with
        // the next one.
        assertTrue(PhoneData.await(() -> card("laterStreamRemindMeLaterId") == null));

        // Back home the mail can be put off again.
        location("home");
        tap("mail-1");
        assertEquals(1, reminders().size());
        assertTrue(PhoneData.await(() -> card("laterStreamRemindMeLaterId") != null));
    }

    /** A mail from the phone at the given Android id, posted now. */
    private String phoneMail(int id) throws Exception {
        // Each call posts the example with a new id and the current date, so the mail counts as
        // newly arrived.
        Message message = PhoneData.example("AndroidSBNContent");
        AndroidSBNContent content = (AndroidSBNContent) message.getPayload();
        content.setId(id);
        content.setDate(new Date());
        host.receive(message);
        // The card id is built as package, "null", then the Android id; the tests look cards up by
        // this string.
        return "com.example.mail-null-" + id;
    }

    /**
     * Changing only the classic-link status on the stored row drives the watch's connect and
     * disconnect handling.
     */
    private void link(int bluetooth3Status) {
        BluetoothStatus status = BluetoothStatus.bluetoothStatus(resolver);
        status.setBluetooth3ConnectionStatus(bluetooth3Status);
        status.save(resolver);
        PhoneData.settle();
    }

    @Test
    public void ruleRemindersEndWithTheirRule() throws Exception {
        PhoneData.connect(resolver);
        SilenceNotificationsRule quiet = SilenceNotificationsRuleBuilder.aSilenceNotificationsRule()
                .setId("quiet-hours").setCategories(Collections.singletonList("all"))
                .setReminders(Collections.singletonList("remind")).setEnabled(true).setActive(true).build();
        send(quiet);
        location("home");
        // The live silence rule holds the mail back as a reminder tied to the rule.
        String first = phoneMail(7);
        assertTrue(PhoneData.await(() -> card(first) != null));
        // While held back, the mail's card is not shown.
        assertEquals(StreamItem.DisplayType.NONE, card(first).getDisplayType());
        assertEquals("quiet-hours", reminders().get(0).getRuleId());

        // A change that keeps the rule on keeps its reminder.
        quiet.setCategories(Arrays.asList("email", "social"));
        send(quiet);
        PhoneData.settle();
        assertEquals(1, reminders().size());

        // The phone leaves (its rules go with it) and comes back: a while later the orphaned reminder shows.
        link(BluetoothStatus.CONNECTION_STATUS_BLUETOOTH3_NOT_CONNECTED);
        assertTrue(PhoneData.await(() -> Rule.getAllRules(resolver).isEmpty()));
        link(BluetoothStatus.CONNECTION_STATUS_BLUETOOTH3_CONNECTED);
        assertEquals(1, reminders().size());
        // Moving the main looper four minutes forward covers the delay after which an orphaned
        // reminder is released.
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        assertTrue(PhoneData.await(() -> reminders().isEmpty()));
        assertTrue(PhoneData.await(() -> card(first).getDisplayType() == StreamItem.DisplayType.LAUNCH_DETAIL));

        // Switched off, a rule's reminders show at once.
        quiet.setEnabled(true);
        send(quiet);
        location("work");
        location("home");
        String second = phoneMail(8);
        assertTrue(PhoneData.await(() -> reminders().size() == 1));
        quiet.setEnabled(false);
        send(quiet);
        // Disabling the rule releases its reminder without any delay on the looper.
        assertTrue(PhoneData.await(() -> reminders().isEmpty()));
        assertTrue(PhoneData.await(() -> card(second).getDisplayType() == StreamItem.DisplayType.LAUNCH_DETAIL));
    }
}
