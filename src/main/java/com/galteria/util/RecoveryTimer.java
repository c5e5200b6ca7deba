/*
 * Wraps AlarmManager so that a Runnable runs on a given Handler when an alarm fires. init must
 * come first: it registers a receiver for the instance's broadcast action and creates the
 * PendingIntent the alarm sends. The start methods store the Runnable and schedule that intent,
 * and the receiver posts the stored Runnable when the broadcast arrives. cancel stops the alarm
 * and any pending posts; dispose also unregisters the receiver and drops the context, handler and
 * intent. All public methods except toString are synchronized on the instance.
 */
package com.galteria.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;

import com.galteria.data.object.analytics.DumpsysBatteryStatsHelper;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class RecoveryTimer {

    private static final String BROADCAST_FILTER = "com.galteria.timer:ID-%d-%s";
    private static final String BROADCAST_FILTER_NO_INCREMENT = "com.galteria.timer:ID-%s";

    /**
     * Shared by all instances, so incrementing timers get distinct ids, such as
     * "com.galteria.timer:ID-3-sync".
     */
    private static AtomicLong token = new AtomicLong(0);

    private Handler mHandler;
    private Runnable mAction;
    private Context mContext;

    private final String mTag;
    private final String mRequestId;
    private final long mToken;

    private PendingIntent mPendingIntent;

    /**
     * Posts whatever Runnable the latest start call stored, so the action runs on the handler's
     * thread.
     */
    private BroadcastReceiver mReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ALog.d("At '%s' timer %s was triggered", new Date().toString(), mRequestId);
            DumpsysBatteryStatsHelper.getInstance().log("timer_fired=%s", mRequestId);

            mHandler.post(mAction);
        }
    };

    public RecoveryTimer(String tag, boolean increment) {
        mToken = token.getAndIncrement();
        mTag = tag;

        if (increment) {
            mRequestId = String.format(BROADCAST_FILTER, mToken, mTag);
        } else {
            // Without increment the id comes from the tag alone, e.g.
            // "com.galteria.timer:ID-sync", so timers built this way with the same tag share one
            // broadcast action; the counter still advances.
            mRequestId = String.format(BROADCAST_FILTER_NO_INCREMENT, mTag);
        }
    }

    public RecoveryTimer(String tag) {
        this(tag, true);
    }

    /**
     * Start methods throw IllegalStateException until this has set mContext. The PendingIntent is
     * made only once, until dispose clears it, and FLAG_CANCEL_CURRENT first cancels any existing
     * PendingIntent for the same action.
     */
    public synchronized void init(Context context, Handler handler) {

        mHandler = handler;
        mContext = context;

        SharedUtils.registerNotExportedReceiver(mContext, mReceiver, new IntentFilter(mRequestId));

        if (mPendingIntent == null) {
            ALog.d("creating new pending intent");

            Intent alarmIntent = new Intent(mRequestId);
            mPendingIntent = PendingIntent.getBroadcast(mContext, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        ALog.d("At '%s' timer %s was initialized", new Date().toString(), mRequestId);
    }

    /**
     * Unregisters only if init ran, and calls cancel while the context and intent are still set,
     * since cancel needs both; init must run again before the timer can start.
     */
    public synchronized void dispose() {
        ALog.d("dispose");

        if(mContext != null) {
            mContext.unregisterReceiver(mReceiver);
        }

        cancel();

        mPendingIntent = null;
        mHandler = null;
        mContext = null;

        ALog.d("At '%s' timer %s was disposed", new Date().toString(), mRequestId);
    }

    /**
     * Returns the clock each alarm type counts from: elapsedRealtime for the ELAPSED types and
     * wall-clock time for the RTC types; any other type gives 0, so the trigger equals the
     * countdown itself.
     */
    private static long getBaseTime(int alarmType) {
        switch (alarmType) {
            case AlarmManager.ELAPSED_REALTIME: {
                return SystemClock.elapsedRealtime();
            }

            case AlarmManager.RTC: {
                return System.currentTimeMillis();
            }

            case AlarmManager.ELAPSED_REALTIME_WAKEUP: {
                return SystemClock.elapsedRealtime();
            }

            case AlarmManager.RTC_WAKEUP: {
                return System.currentTimeMillis();
            }
        }

        return 0;
    }

    public synchronized void startOrRestartExact(long countDown, Runnable action) {
        startOrRestartWithMode(countDown, AlarmManager.RTC_WAKEUP, action, true);
    }

    public synchronized void startOrRestart(long countDown, Runnable action) {
        startOrRestartWithMode(countDown, AlarmManager.RTC_WAKEUP, action);
    }

    public synchronized void startOrRestart(long delay, long period, Runnable action) {
        startOrRestartWithMode(delay, period, AlarmManager.RTC_WAKEUP, action);
    }

    public synchronized void startOrRestartWithMode(long countDown, int alarmType, Runnable action) {
        startOrRestartWithMode(countDown, alarmType, action, false);
    }

    /**
     * Triggers at that type's clock plus countDown, e.g. RTC_WAKEUP with 60,000 at wall time
     * 1,000,000 sets 1,060,000. Setting the same PendingIntent again replaces the earlier alarm,
     * which is how a restart works. The exact flag selects setExact; otherwise set is used, which
     * the system may defer.
     */
    public synchronized void startOrRestartWithMode(long countDown, int alarmType, Runnable action, boolean exact) {

        if(mContext == null) {
            throw new IllegalStateException(String.format("Please initialize timer %s first", mRequestId));
        }

        ALog.d("At '%s' %s timer %s was started with countdown: %s millis", new Date().toString(), (exact) ? "an exact" : "a", mRequestId, countDown);

        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mAction = action;

        long now = getBaseTime(alarmType);
        if(exact) {
            am.setExact(alarmType, now + countDown, mPendingIntent);
        } else {
            am.set(alarmType, now + countDown, mPendingIntent);
        }
    }

    /**
     * First run after delay; each run then schedules the next one a period after the action
     * returns, and an action that throws sets no further alarm.
     */
    public synchronized void startOrRestartWithMode(long delay, long period, int alarmType, Runnable action) {

        if(mContext == null) {
            throw new IllegalStateException("Please call init first");
        }

        ALog.d("At '%s' timer %s was started in: %d millis with: %s period", new Date().toString(), mRequestId, delay, period);

        final AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mAction = new Runnable() {
            @Override
            public void run() {
                action.run();
                long now = getBaseTime(alarmType);
                am.set(alarmType, now + period, mPendingIntent);
            }
        };

        long now = getBaseTime(alarmType);

        am.set(alarmType, now + delay, mPendingIntent);
    }

    /**
     * countDown is passed as the first trigger time itself, in RTC wall-clock milliseconds rather
     * than as an offset from now.
     */
    public synchronized void setRepeating(long countDown, long period, Runnable action) {
        if(mContext == null) {
            throw new IllegalStateException("Please call init first");
        }
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mAction = action;

        am.setRepeating(AlarmManager.RTC, countDown, period, mPendingIntent);

    }

    /**
     * Keeps the receiver and PendingIntent, so a later start call can reuse the timer; without a
     * context it only logs.
     */
    public synchronized void cancel() {
        ALog.d("At '%s' timer %s was canceled", new Date().toString(), mRequestId);

        if (mContext == null) {
            ALog.e("missing context");
            return;
        }

        if (mHandler != null && mAction != null) {
            mHandler.removeCallbacks(mAction);
        }

        if (mPendingIntent != null) {
            ALog.d("cancelling pending intent with AlarmManager");
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(mPendingIntent);
        }
    }

    @Override
    public String toString() {
        return mRequestId;
    }
}
