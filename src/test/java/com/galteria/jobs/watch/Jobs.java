package com.galteria.jobs.watch;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;



import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.galteria.communication.messages.Message;
import com.galteria.data.object.analytics.AnalyticsLog;

import com.galteria.server.request.RequestsContract;
import com.galteria.stubs.Phone;

import com.galteria.stubs.WatchHost;



import java.util.ArrayList;

import java.util.List;
import java.util.function.BooleanSupplier;


import org.robolectric.shadows.ShadowAlarmManager;

/** What the watch tests share: the example messages, the paired phone, and reading what the program stored. */
final class Jobs {
    private Jobs() {
    }

    /** The messages of examples/watch.jsonl whose payload has the given type, decoded with Message's own JSON decoding. */
    static List<Message> examples(Class<?> payloadType) throws Exception {
        return Phone.examples("watch.jsonl", payloadType);
    }

    /** Runs the watch (its clock going with real time) until the condition holds; its background threads run meanwhile. */
    static void waitFor(String what, BooleanSupplier condition) {
        if (!WatchHost.idleUntil(condition, 10000)) {
            fail("timed out waiting for " + what);
        }
    }

    /** The alarm set for the RecoveryTimer with this tag, or null. */
    static ShadowAlarmManager.ScheduledAlarm timer(Context context, String tag) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getAction().endsWith(tag)) {
                return alarm;
            }
        }
        return null;
    }

    /** The alarm service's part: the alarm of the RecoveryTimer with this tag comes due and fires. */
    static void fireTimer(Context context, String tag) {
        ShadowAlarmManager.ScheduledAlarm alarm = timer(context, tag);
        if (alarm == null) {
            fail("no alarm set for " + tag);
        }
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
    }

    /** The queued requests' messages, oldest first. */
    static List<Message> requests(ContentResolver resolver) {
        List<Message> messages = new ArrayList<>();
        try (Cursor cursor = resolver.query(RequestsContract.Requests.CONTENT_URI,
                new String[]{RequestsContract.Requests.COLUMN_NAME_REQUEST_MESSAGE}, null, null, null)) {
            while (cursor.moveToNext()) {
                messages.add(Message.decodeFromSerialization(cursor.getBlob(0)));
            }
        }
        return messages;
    }

    /** The queued requests whose payload has the given type. */
    static <T> List<T> requested(ContentResolver resolver, Class<T> payloadType) {
        List<T> payloads = new ArrayList<>();
        for (Message message : requests(resolver)) {
            if (payloadType.isInstance(message.getPayload())) {
                payloads.add(payloadType.cast(message.getPayload()));
            }
        }
        return payloads;
    }

    static int analyticsCount(ContentResolver resolver, String tag) {
        return AnalyticsLog.logsOfType(tag, resolver).size();
    }

    /** The first payload of this type the phone stand-in got from the watch over the link, or null. */
    static <T> T sent(Phone phone, Class<T> payloadType) {
        for (Message message : phone.received()) {
            if (message != null && payloadType.isInstance(message.getPayload())) {
                return payloadType.cast(message.getPayload());
            }
        }
        return null;
    }
}
