/*
 * Counts distinct stream items of the EARLIER type announced by a broadcast. Each matching intent
 * is reduced to a notification time and id and kept in a set ordered by time, then id, so a repeat
 * of the same pair is not counted twice. After each matching intent, entries more than a day away
 * from the receipt time are dropped from the oldest end. reset zeroes the count but keeps the set,
 * so items seen before a reset are still treated as duplicates afterwards.
 */
package com.galteria.detector.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.util.ALog;

import java.util.Comparator;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class PerChargeStreamItemStats {

    private Context context;
    private StreamItemUpdateReceiver receiver;
    static final long NOTIFICATION_TIME_OUT = TimeUnit.DAYS.toMillis(1);
    int notificationCount = 0;

    /**
     * Uniqueness comes from the comparator, not equals: two entries with the same date and name
     * compare as 0, and the second add returns false.
     */
    TreeSet<NotificationNameAndDate> previouslyReceivedMessages;

    private static class NotificationNameAndDate {
        public NotificationNameAndDate(long date, String name) {
            this.date = date;
            this.name = name;
        }

        long date;
        String name;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            NotificationNameAndDate that = (NotificationNameAndDate) o;

            return new EqualsBuilder().append(date, that.date).append(name, that.name).isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder(13, 79).append(date).append(name).toHashCode();
        }
    }

    /**
     * Orders by date first, so first() and pollFirst() yield the oldest notification.
     */
    private static class NotificationNameAndDateComparator implements Comparator<NotificationNameAndDate> {
        @Override
        public int compare(NotificationNameAndDate lhs, NotificationNameAndDate rhs) {
            int result = Long.compare(lhs.date, rhs.date);
            if (result == 0) {
                result = lhs.name.compareTo(rhs.name);
            }
            return result;
        }
    }

    public PerChargeStreamItemStats(Context context) {
        this.context = context;
        previouslyReceivedMessages = new TreeSet<>(new NotificationNameAndDateComparator());
    }

    private class StreamItemUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(StreamItemStatsMonitor.STREAM_ITEM_BROADCAST_RECEIVER_ACTION)) {
                ALog.d("ScreenOnTimeMonitor: screen on");
                streamItemReceived(intent,
                        System.currentTimeMillis());
            }
        }
    }

    /**
     * Intents whose type extra is not EARLIER are ignored entirely, including the pruning step.
     */
    void streamItemReceived(Intent data, long recordedTime) {
        if (StreamItem.StreamType.EARLIER.name().equals(data.getStringExtra(StreamItemStatsMonitor.STREAM_ITEM_TYPE_PARAM_KEY))) {
            String notificationName = data.getStringExtra(StreamItemStatsMonitor.STREAM_ITEM_NOTIFICATION_ID);
            long notificationDate = data.getLongExtra(StreamItemStatsMonitor.STREAM_ITEM_NOTIFICATION_TIME, 0);
            // Example: id A at time 1,000 counts once, and the same pair again leaves
            // notificationCount unchanged, while A at time 2,000 counts as new.
            if (previouslyReceivedMessages.add(new NotificationNameAndDate(notificationDate,
                    notificationName))) {
                notificationCount++;
            }


            // Remove old notifications
            while (!previouslyReceivedMessages.isEmpty() && Math.abs(recordedTime - previouslyReceivedMessages.first().date) > NOTIFICATION_TIME_OUT) {
                previouslyReceivedMessages.pollFirst();
            }
        }
    }

    void reset() {
        notificationCount = 0;
    }

    public void register() {
        receiver = new StreamItemUpdateReceiver();
        context.registerReceiver(receiver,
                new IntentFilter(StreamItemStatsMonitor.STREAM_ITEM_BROADCAST_RECEIVER_ACTION));
    }

    /**
     * The null check makes unregister do nothing when register has not run or unregister was
     * already called.
     */
    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
