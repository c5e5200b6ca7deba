/*
 * Delivers phone messages from examples/phonedata.jsonl to a freshly started watch host and checks
 * their effects: time sync, calendar and weather cards, records synced both ways,
 * personal-assistant context, remind-me-later, retail mode and device status requests. Handling
 * runs on executors and handler threads, so checks poll with PhoneData.await instead of reading
 * once. Outbound messages are checked as rows of the Requests provider, filtered by destination
 * and payload type through PhoneData.requested. The ClockAlarmManager shadow records the clock
 * times the app sets.
 */
package com.galteria.jobs.phonedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;

import com.galteria.communication.actions.WatchSettingsAction;
import com.galteria.communication.messages.Message;
import com.galteria.communication.notifications.NotificationContract;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.data.object.assistant.ActiveRemindMeLater;
import com.galteria.data.object.context.PersonalAssistantContext;
import com.galteria.data.object.media.MediaControl;
import com.galteria.data.object.unit.DeviceStatus;
import com.galteria.data.object.unit.ui.TimeSkew;
import com.galteria.data.object.unit.ui.TimeZones;
import com.galteria.olios.model.DataContract;
import com.galteria.olios.model.record.SerializedRecord;
import com.galteria.phone_state.CalendarComplicationData;
import com.galteria.phone_state.CalendarEvent;
import com.galteria.phone_state.OlioTime;
import com.galteria.phone_state.OlioTimeRequest;
import com.galteria.phone_state.WeatherComplicationData;
import com.galteria.state.DoNotDisturb;
import com.galteria.state.RetailMode;
import com.galteria.stubs.WatchHost;
import com.galteria.stubs.WatchRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** The phone's messages (examples/phonedata.jsonl) handed to the started service. */
@RunWith(WatchRunner.class)
@Config(shadows = ClockAlarmManager.class)
public class PhoneDataJobsTest {

    /**
     * Re-reads the provider on each call, so inside an await lambda every poll sees the current
     * row; null until the card is stored.
     */
    private static StreamItem card(ContentResolver resolver, String notificationId) {
        return (StreamItem) NotificationContract.Notifications.originalNotificationForId(resolver, notificationId);
    }

    /** On connect the watch asks for the time; the phone's answer sets the zone and the clock. */
    @Test
    public void timeSync() throws Exception {
        // The recorded times live in a static list, so it is emptied before the host starts and
        // only this test's calls are checked.
        ClockAlarmManager.times.clear();
        WatchHost host = WatchHost.start();
        ContentResolver resolver = host.context().getContentResolver();
        // Radio on, paired and bluetooth3 connected is the state under which the watch is expected
        // to send its time request.
        PhoneData.connect(resolver);
        assertTrue("time request sent", PhoneData.await(() ->
                !PhoneData.requested(resolver, "phone", OlioTimeRequest.class).isEmpty()));
        // The request's send time is what the answer must echo for its time to be taken.
        OlioTimeRequest request = PhoneData.requested(resolver, "phone", OlioTimeRequest.class).get(0);

        Message answer = PhoneData.example("OlioTime");
        // The phone echoes the time of the request it answers.
        ((OlioTime) answer.getPayload()).setTimeRequested(request.getRequestTimeSent());
        host.receive(answer);

        // Waits for the first setTime call instead of checking right away, since the answer is
        // handled off this thread.
        assertTrue(PhoneData.await(() -> !ClockAlarmManager.times.isEmpty()));
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
        // The phone's wall time 09:26:53 in Tokyo, plus the time since the request (under ten minutes).
        long phoneTime = Instant.parse("2026-03-14T00:26:53Z").toEpochMilli();
        long set = ClockAlarmManager.times.get(0);
        // The accepted window runs from the phone time to ten minutes past it, leaving room for
        // the delay between request and answer.
        assertTrue("set " + new Date(set), set >= phoneTime && set < phoneTime + TimeUnit.MINUTES.toMillis(10));
    }

    /** The phone's calendar gives the next event's card, the "calendar" context and an alarm at its start. */
    @Test
    public void calendarComplication() throws Exception {
        WatchHost host = WatchHost.start();
        ContentResolver resolver = host.context().getContentResolver();
        Message message = PhoneData.example("CalendarComplicationData");
        // The example's day moved to today: the first event starts in an hour.
        List<CalendarEvent> events = ((CalendarComplicationData) message.getPayload()).getCalendarEvents();
        // One shift for all events keeps their spacing: if the first starts at T0 and now is N,
        // shift = N + 3600000 - T0, so it starts an hour from now.
        long shift = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1) - events.get(0).getStartTime().getTime();
        for (CalendarEvent event : events) {
            event.setStartTime(new Date(event.getStartTime().getTime() + shift));
            event.setEndTime(new Date(event.getEndTime().getTime() + shift));
        }
        host.receive(message);

        assertTrue(PhoneData.await(() -> card(resolver, CalendarComplicationData.CALENDAR_CARD_NOTIFICATION_ID) != null));
        StreamItem card = card(resolver, CalendarComplicationData.CALENDAR_CARD_NOTIFICATION_ID);
        assertEquals("Standup", card.getOverviewTopText());
        assertEquals("Room 4", card.getOverviewBottomText());
        // "notInMeeting" is expected because the first event is still an hour away.
        assertEquals("notInMeeting", PersonalAssistantContext.personalAssistantContext(resolver, "calendar").getContextValue());

        AlarmManager alarmManager = (AlarmManager) host.context().getSystemService(Context.ALARM_SERVICE);
        PendingIntent atStart = null;
        // Every scheduled alarm is scanned, and the one carrying the detector's action is checked
        // for the shifted start time and the "meeting" extra; if none matches, atStart stays null
        // and the last assertion fails.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("com.galteria.detector.CalendarEventDetector".equals(intent.getAction())) {
                assertEquals(events.get(0).getStartTime().getTime(), alarm.triggerAtTime);
                assertEquals("meeting", intent.getStringExtra("CALENDAR_CONTEXT"));
                atStart = alarm.operation;
            }
        }
        assertNotNull("alarm at the event's start", atStart);
    }

    /** The phone's forecast gives the weather card for the first time still ahead. */
    @Test
    public void weatherComplication() throws Exception {
        WatchHost host = WatchHost.start();
        ContentResolver resolver = host.context().getContentResolver();
        host.receive(PhoneData.example("WeatherComplicationData"));

        assertTrue(PhoneData.await(() -> card(resolver, WeatherComplicationData.WEATHER_CARD_NOTIFICATION_ID) != null));
        StreamItem card = card(resolver, WeatherComplicationData.WEATHER_CARD_NOTIFICATION_ID);
        assertEquals("Sunny", card.getOverviewTopText());
        assertEquals("72\u2109", card.getOverviewBottomText());
        // The creation time must equal this fixed value, which does not change with when the test
        // runs.
        assertEquals(1900000000000L, card.getDateCreated().getTime());
    }

    /** The phone's records land in serialized_records; a change made on the watch goes back to the phone. */
    @Test
    public void syncedRecords() throws Exception {
        WatchHost host = WatchHost.start();
        ContentResolver resolver = host.context().getContentResolver();
        host.receive(PhoneData.example("TimeZones"));
        host.receive(PhoneData.example("TimeSkew"));
        // Waiting on the skew value of 120 shows the TimeSkew record was stored; the zones record
        // was sent first.
        assertTrue(PhoneData.await(() -> TimeSkew.get(resolver).getTimeSkew() == 120));
        assertEquals("Asia/Tokyo", TimeZones.get(resolver).getTimeZones().get(0).getOlsonId());

        DoNotDisturb doNotDisturb = DoNotDisturb.get(resolver);
        doNotDisturb.setEnabled(true);
        // A change made on the watch, saved locally; the next lines expect it queued for the phone
        // with enabled true.
        doNotDisturb.save(resolver);
        assertTrue(PhoneData.await(() -> !PhoneData.requested(resolver, "phone", DoNotDisturb.class).isEmpty()));
        assertTrue(PhoneData.requested(resolver, "phone", DoNotDisturb.class).get(0).isEnabled());
        // Records that came from the phone are not sent back to it.
        assertTrue(PhoneData.requested(resolver, "phone", TimeSkew.class).isEmpty());
        assertTrue(PhoneData.requested(resolver, "phone", TimeZones.class).isEmpty());

        // Saved again, the record keeps the time it was made.
        Long created = SerializedRecord.firstSerializedRecord(doNotDisturb.getObjectId(), null, resolver).getDateCreated();
        // Moving the clock 2000 ms makes a re-save stamp a different time if the creation time
        // were overwritten.
        WatchHost.advance(2000);
        doNotDisturb.save(resolver);
        // The caches are cleared so that the next read comes from storage, not from the object
        // saved above.
        resolver.delete(new Uri.Builder().scheme(DataContract.SCHEME).authority(DataContract.AUTHORITY)
                .appendQueryParameter("clearDatabase", "clearDatabase").build(), null, null);
        assertEquals(created, SerializedRecord.firstSerializedRecord(doNotDisturb.getObjectId(), null, resolver).getDateCreated());
    }

    /** The phone's context is kept as a personal_assistant_context row. */
    @Test
    public void personalAssistantContext() throws Exception {
        WatchHost host = WatchHost.start();
        ContentResolver resolver = host.context().getContentResolver();
        // The first PersonalAssistantContext example sets "location" to "home".
        host.receive(PhoneData.examples("PersonalAssistantContext").get(0));
        assertTrue(PhoneData.await(() -> PersonalAssistantContext.personalAssistantContext(resolver, "location") != null));
        assertEquals("home", PersonalAssistantContext.personalAssistantContext(resolver, "location").getContextValue());
    }

    /** "Remind me later" on a mail at home keeps it until the watch is at work, then shows it again. */
    @Test
    public void remindMeLater() throws Exception {
        WatchHost host = WatchHost.start();
        ContentResolver resolver = host.context().getContentResolver();
        List<Message> contexts = PhoneData.examples("PersonalAssistantContext");
        // Order matters: the rule and the home context are stored before the mail arrives, so the
        // rule can apply to it.
        host.receive(PhoneData.example("RemindMeLaterRule"));
        host.receive(contexts.get(0));
        host.receive(PhoneData.example("DoubleSidedCardNotification"));
        assertTrue(PhoneData.await(() -> card(resolver, "mail-1") != null));

        host.receive(PhoneData.example("RemindMeLaterAction"));
        // The reminder is shown as a separate summary card whose bottom text counts active
        // reminders, "1 active reminder" here.
        assertTrue(PhoneData.await(() -> card(resolver, "laterStreamRemindMeLaterId") != null));
        List<ActiveRemindMeLater> reminders = ActiveRemindMeLater.activeRemindMeLaters(resolver);
        assertEquals(1, reminders.size());
        assertEquals("mail-1", reminders.get(0).getNotificationId());
        assertEquals("You have 1 active reminder", card(resolver, "laterStreamRemindMeLaterId").getOverviewBottomText());

        // The second context example is the one that ends the reminder: the mail is shown again,
        // the summary card goes away and no reminder rows remain.
        host.receive(contexts.get(1));
        assertTrue(PhoneData.await(() -> card(resolver, "mail-1").getDisplayType() == StreamItem.DisplayType.LAUNCH_DETAIL));
        assertTrue(PhoneData.await(() -> card(resolver, "laterStreamRemindMeLaterId") == null));
        assertTrue(ActiveRemindMeLater.activeRemindMeLaters(resolver).isEmpty());
    }

    /** Retail mode answers the phone, fills the stream and the media card, then turns Bluetooth off. */
    @Test
    public void retailMode() throws Exception {
        WatchHost host = WatchHost.start();
        ContentResolver resolver = host.context().getContentResolver();
        host.receive(PhoneData.example("RetailMode"));

        // Retail mode is answered to the phone with enabled true.
        assertTrue(PhoneData.await(() -> !PhoneData.requested(resolver, "phone", RetailMode.class).isEmpty()));
        assertTrue(PhoneData.requested(resolver, "phone", RetailMode.class).get(0).isEnabled());
        assertTrue(PhoneData.await(() -> "Coldplay".equals(MediaControl.mediaControl(resolver).getTopText())));
        // Robolectric only records alarms, so the due ones are sent by hand; cards "0" and "6"
        // appear only afterwards.
        PhoneData.fireDueAlarms(host.context());
        assertTrue(PhoneData.await(() -> card(resolver, "0") != null && card(resolver, "6") != null));
        assertEquals("Sam", card(resolver, "0").getOverviewTopText());

        // Advances the main looper by five seconds so that work posted with a delay, the Bluetooth
        // shutdown among it, can run.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(PhoneData.await(() -> {
            // The shutdown is checked both as a TURN_BLUETOOTH_OFF action addressed to "watch" and
            // as the adapter actually being disabled.
            for (WatchSettingsAction action : PhoneData.requested(resolver, "watch", WatchSettingsAction.class)) {
                if (action.getAction() == WatchSettingsAction.Action.TURN_BLUETOOTH_OFF) {
                    return true;
                }
            }
            return false;
        }));
        assertTrue(PhoneData.await(() -> !android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled()));
    }

    /** The phone asks for the device status; the watch saves the battery it reads and sends the record. */
    @Test
    public void deviceStatusRequest() throws Exception {
        WatchHost host = WatchHost.start();
        ContentResolver resolver = host.context().getContentResolver();
        // The battery drained a little since the start (80 %): too little for the detector to report by itself.
        host.context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 75)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // After idling, the saved level is still the starting 80, so the broadcast alone did not
        // update the record.
        WatchHost.idle();
        assertEquals(80, DeviceStatus.get(resolver).getBatteryLevel());

        // The phone's request makes the watch read the current 75 % and save it.
        host.receive(PhoneData.example("DeviceStatusRequest"));
        assertTrue(PhoneData.await(() -> DeviceStatus.get(resolver).getBatteryLevel() == 75));
        assertTrue(PhoneData.await(() -> {
            List<DeviceStatus> sent = PhoneData.requested(resolver, "phone", DeviceStatus.class);
            // The last DeviceStatus sent is checked, so an earlier send with the old level cannot
            // satisfy the wait.
            return !sent.isEmpty() && sent.get(sent.size() - 1).getBatteryLevel() == 75;
        }));
    }
}
