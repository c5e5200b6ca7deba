/*
 * Keeps one calendar card on the watch and a saved assistant context ("meeting" or "notInMeeting")
 * in step with the phone's calendar. calendarUpdateReceived stores incoming data through the
 * notifications provider and then calls doUpdate, which re-reads the next twelve hours of events
 * from the phone. createNotification picks the first event that has not yet started and enqueues
 * either a create-or-update message or a delete. It skips the send when the visible card already
 * shows the same start, title and description. lookForNextEvent saves the current meeting state
 * and replaces the one pending alarm, so the detector broadcast fires at the next start or end
 * found by getNextEvent.
 */
package com.galteria.controller.complication;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.notifications.NotificationContract;
import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;
import com.galteria.data.object.context.PersonalAssistantContext;
import com.galteria.phone_state.CalendarComplicationData;
import com.galteria.phone_state.CalendarEvent;
import com.galteria.server.RequestManager;
import com.galteria.util.ALog;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class OlioCalendarComplicationUpdater {

    /**
     * The received data is only stored here; doUpdate builds the card from a fresh read of the
     * phone's schedule, not from calendarData.
     */
    public void calendarUpdateReceived(Context context, CalendarComplicationData calendarData) {
        NotificationContract.Notifications.insert(context.getContentResolver(), calendarData);

        doUpdate(context);
    }

    public void doUpdate(Context context) {
        Calendar calendar = Calendar.getInstance();
        Date now = calendar.getTime();
        // The current time is read before the add, so the window runs from now to twelve hours
        // later; for example, 09:00 gives a window of 09:00 to 21:00.
        calendar.add(Calendar.HOUR_OF_DAY, 12);

        CalendarComplicationData calendarData = CalendarComplicationData.grabScheduleFromPhone(context.getContentResolver(), now, calendar.getTime());

        // When the schedule read returns null, neither the card nor the alarm is touched, so any
        // earlier alarm stays set.
        if (calendarData != null) {
            createNotification(context, calendarData);
            lookForNextEvent(context, calendarData.getCalendarEvents(), now);
        }
    }

    private void createNotification(Context context, CalendarComplicationData data) {
        final List<CalendarEvent> events = data.getCalendarEvents();

        final int eventCount = events.size();
        // With no events in the window, the card is removed from the watch.
        if (eventCount == 0) {
            sendDelete(context);
            return;
        };

        int eventIndex = 0;
        final long now = System.currentTimeMillis();

        // eventIndex ends at the first event, in list order, whose start is after now; for
        // example, starts of 08:00, 10:00 and 13:00 at 09:30 give index 1.
        for (CalendarEvent event : events) {
            if (event.startTime.getTime() > now) {
                break;
            }
            eventIndex++;
        }

        // The index equals the count when every event has already started, and the card is then
        // deleted even if one of those events is still running.
        if (eventIndex < eventCount) {
            CalendarEvent event = events.get(eventIndex);

            // Looks up the card already sent, by the same fixed id that sendNotification and
            // sendDelete use.
            StreamItem currentVisibleCalendarStreamItem = (StreamItem) NotificationContract.Notifications.originalNotificationForId(context.getContentResolver(), "com.oliodevices.CalendarDetector:CARD_NOTIFICATION_ID");

            if (currentVisibleCalendarStreamItem != null) {
                boolean areEventsAtSameTime = Objects.equals(currentVisibleCalendarStreamItem.getDateCreated(), event.startTime);
                boolean eventsContainsSameTitle = Objects.equals(currentVisibleCalendarStreamItem.getOverviewTopText(), event.title);
                boolean eventsContainsSameDescription = Objects.equals(currentVisibleCalendarStreamItem.getOverviewBottomText(), event.description);

                // All three fields must match to skip the send; Objects.equals treats two nulls as
                // equal, and any change causes a resend.
                if (areEventsAtSameTime && eventsContainsSameTitle && eventsContainsSameDescription) {
                    ALog.v("NOT NOTIFIYING THE USER ABOUT THE SAME EVENT AGAIN: %s", event.getTitle());
                    return;
                }
            }

            // Urgency depends on any event spanning now, not on the one shown; in a 09:00–10:00
            // meeting at 09:30, the card for a 10:00 event goes out as urgent.
            boolean isCurrentlyAttendingEvent = isCurrentlyAttendingEvent(now, events);

            sendNotification(context, event, isCurrentlyAttendingEvent);
        } else {
            sendDelete(context);
        }
    }

    private void sendNotification(Context context, CalendarEvent event, boolean isUrgent) {
        // Start time goes into the date-created field, and title and description into the overview
        // texts; createNotification compares these three on later runs. The detail fields are left
        // empty.
        Message notificationMessage = new MessageBuilder().setDestination("watch").setAction(Message.Action.CREATE_OR_UPDATE).setPayload(
                new StreamItemBuilder()
                        .setNotificationId("com.oliodevices.CalendarDetector:CARD_NOTIFICATION_ID")
                        .setPackageName("com.oliodevices.CalendarDetector")
                        .setNotificationCategory(NotificationFilters.Category.CALENDAR)
                        .setStreamType(StreamItem.StreamType.LATER)
                        .setDisplayType(StreamItem.DisplayType.LAUNCH_NONE)
                        .setUrgency(isUrgent ? StreamItem.Urgency.Urgent : StreamItem.Urgency.NotUrgent)
                        .setOverviewTopText(event.title)
                        .setOverviewBottomText(event.description)
                        .setDateCreated(event.startTime)
                        .setDetailTitle("")
                        .setDetailText("")
                        .build()
        ).build();
        RequestManager.enqueueRequest(context, notificationMessage);
    }

    private void sendDelete(Context context) {
        // The delete names the card by the same id, package, category and stream type as the
        // create message, and carries no content.
        Message notificationMessage = new MessageBuilder().setDestination("watch").setAction(Message.Action.DELETE).setPayload(
                new StreamItemBuilder()
                        .setNotificationId("com.oliodevices.CalendarDetector:CARD_NOTIFICATION_ID")
                        .setPackageName("com.oliodevices.CalendarDetector")
                        .setNotificationCategory(NotificationFilters.Category.CALENDAR)
                        .setStreamType(StreamItem.StreamType.LATER)
                        .build()
        ).build();
        RequestManager.enqueueRequest(context, notificationMessage);
    }

    /**
     * Both comparisons are strict, so an event that starts or ends exactly at now does not count
     * as attended.
     */
    private boolean isCurrentlyAttendingEvent(long now, List<CalendarEvent> events) {
        for (CalendarEvent event : events) {
            if (event.getStartTime().getTime() < now && event.getEndTime().getTime() > now) {
                return true;
            }
        }

        return false;
    }

    private void lookForNextEvent(Context context, List<CalendarEvent> events, Date now) {
        // Save whether the user is in a meeting right now
        if (isCurrentlyAttendingEvent(now.getTime(), events)) {
            // Currently in a meeting
            PersonalAssistantContext personalAssistantContext = new PersonalAssistantContext("calendar", "meeting");
            personalAssistantContext.save(context.getContentResolver());
        } else {
            // Not currently in a meeting
            PersonalAssistantContext personalAssistantContext = new PersonalAssistantContext("calendar", "notInMeeting");
            personalAssistantContext.save(context.getContentResolver());
        }

        // Next, schedule a broadcast at the start of the next event, or the end of the current event
        Event nextEvent = getNextEvent(now.getTime(), events);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // The intent action, with request code 0, identifies the alarm. Cancelling a PendingIntent
        // built the same way removes any earlier alarm, so at most one is pending.
        Intent requestIntent = new Intent("com.galteria.detector.CalendarEventDetector");
        // PendingIntent matching ignores extras, so this cancel finds the earlier alarm even
        // though that one carried a CALENDAR_CONTEXT extra.
        alarmManager.cancel(PendingIntent.getBroadcast(context, 0, requestIntent, 0));

        // getNextEvent returns null only for an empty list; the old alarm has already been
        // cancelled, so none remains.
        if (nextEvent != null) {
            ALog.d("%s of next event at %s", nextEvent.isStart ? "Start" : "End", new Date(nextEvent.time).toLocaleString());
            // The extra gives the context that should hold once the alarm fires: a start leads to
            // "meeting", an end to "notInMeeting".
            requestIntent.putExtra("CALENDAR_CONTEXT", nextEvent.isStart ? "meeting" : "notInMeeting");
            // Set an exact alarm with appropriate flags.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextEvent.time, PendingIntent.getBroadcast(context, 0, requestIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * The first event seeds the candidate with its end if it started before now, otherwise with
     * its start. A later event replaces the candidate with its start if that start is in the
     * future and no later than the candidate, or else with its end if that end is earlier. For
     * example, at 09:30 with A 09:00–10:00 and B 09:45–11:00, A gives end 10:00, then B gives
     * start 09:45, so the result is a start. Times are epoch milliseconds.
     */
    private Event getNextEvent(long now, List<CalendarEvent> events) {
        Event nextEvent = null;
        for (CalendarEvent event : events) {
            if (nextEvent == null) {
                if (event.getStartTime().getTime() < now) {
                    nextEvent = new Event(event.getEndTime().getTime(), false);
                } else {
                    nextEvent = new Event(event.getStartTime().getTime(), true);
                }
            } else if (event.getStartTime().getTime() <= nextEvent.time && event.getStartTime().getTime() > now) {
                nextEvent = new Event(event.getStartTime().getTime(), true);
            } else if (event.getEndTime().getTime() < nextEvent.time) {
                nextEvent = new Event(event.getEndTime().getTime(), false);
            }
        }
        return nextEvent;
    }

    /**
     * A private class for holding event scheduling info
     */
    private class Event {
        public final long time;
        public final boolean isStart;
        public Event(long time, boolean isStart) {
            this.time = time;
            this.isStart = isStart;
        }
    }
}
