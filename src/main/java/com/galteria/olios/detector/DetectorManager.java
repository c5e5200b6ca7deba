/*
 * Runs a set of detectors on their own periods and reacts to Bluetooth connection changes.
 * register subscribes to connection events and then starts the detectors. The inner scheduler
 * keeps one Job per periodic detector in a queue ordered by next run time, takes out the earliest
 * and arms a RecoveryTimer on the main looper for it. Each time the timer fires, that detector is
 * updated if it agrees, its job goes back with a fresh time, and the timer is armed for the next
 * earliest job. A reconnect forces updates on detectors that ask for them, and a disconnect
 * notifies every detector.
 */
package com.galteria.olios.detector;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.galteria.data.object.bluetooth_status.BluetoothNotificationObserver;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.util.ALog;
import com.galteria.util.RecoveryTimer;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

public class DetectorManager {

    final DetectorScheduler scheduler;
    final List<ManagedDetector> detectors;
    final Context context;
    final BluetoothNotificationObserver observer;


    public DetectorManager(List<ManagedDetector> detectors, Context context, BluetoothNotificationObserver.Platform platform) {
        this.detectors = detectors;
        this.context = context;
        // Must come after detectors is assigned, because the scheduler's constructor sizes its
        // queue from that field.
        this.scheduler = new DetectorScheduler();
        observer = new BluetoothNotificationObserver(context.getContentResolver(), null, platform) {
            @Override
            public void statusUpdate(BluetoothStatus status) {
                ALog.i("statusUpdate");
            }

            @Override
            public void connectionStatusUpdate(ConnectionStatusChange action) {
                if (action == ConnectionStatusChange.CONNECTED) {
                    ALog.i("connectionStatusUpdate CONNECTED");
                    for (ManagedDetector detector : detectors) {
                        // Calls update directly, outside the schedule and without asking
                        // shouldUpdate.
                        if (detector.updateOnReconnect()) {
                            detector.update();
                        }
                    }
                } else if (action == ConnectionStatusChange.DISCONNECTED) {
                    ALog.i("connectionStatusUpdate DISCONNECTED");
                    for (ManagedDetector detector : detectors) {
                        detector.onDisconnect();
                    }
                } else {
                    ALog.w("connectionStatusUpdate UNKNOWN");
                }
            }

        };
    }

    /**
     * The observer is registered before the detectors start, and unregister undoes these steps in
     * reverse order.
     */
    public void register() {
        ALog.i("Registering BT observer");
        observer.register();
        start();
    }

    public void unregister() {
        stop();
        ALog.i("Unregistering BT observer");
        observer.unregister();
    }

    public void start() {
        for (ManagedDetector detector : detectors) {
            detector.register();
        }
        scheduler.start(detectors);
    }

    public void stop() {
        for (ManagedDetector detector : detectors) {
            detector.unregister();
        }
        scheduler.stop();
    }

    private class DetectorScheduler implements Runnable {

        final RecoveryTimer mTimer = new RecoveryTimer("DetectorManager");
        PriorityQueue<Job> schedule;
        Job mNextJob;
        private volatile boolean mStopped = false;

        public DetectorScheduler() {
            // Earliest nextRun comes out first; jobs with equal times come out in no fixed order.
            schedule = new PriorityQueue<Job>(detectors.size(), new Comparator<Job>() {
                @Override
                public int compare(Job lhs, Job rhs) {
                    return Long.compare(lhs.nextRun, rhs.nextRun);
                }
            });
        }

        /**
         * init clears the queue first, so a second start does not duplicate jobs. The earliest job
         * leaves the queue and waits in mNextJob until the timer fires.
         */
        public void start(List<ManagedDetector> detectors) {
            mStopped = false;
            long now = SystemClock.elapsedRealtime();
            init(now, detectors);

            mTimer.init(context, new Handler(Looper.getMainLooper()));
            mNextJob = schedule.poll();
            if (mNextJob != null) {
                // The first delay is 0 ms when the first detector in the list is periodic, since
                // init gives index 0 the current time.
                mTimer.startOrRestart((int) (mNextJob.nextRun - now), this);
            }
        }

        public void stop() {
            // Set before the timer is disposed, so a run already queued on the main thread does
            // nothing.
            mStopped = true;
            mTimer.dispose();
            schedule.clear();
        }

        @Override
        public void run() {
            if (!mStopped && mNextJob != null) {
                ManagedDetector detector = mNextJob.job.get();
                if (detector == null) {
                    ALog.e("A detector reference was lost!");
                    // The lost job is not put back, so that detector stays off the schedule until
                    // the next start.
                    scheduleNextJob(); // just schedule the next
                } else {
                    updateDetector(detector);
                    // The job is re-queued even when shouldUpdate declined, so the detector is
                    // asked again one period later.
                    updateJobNextExecution(detector);
                    scheduleNextJob();
                }
            }
        }

        private void init(long now, List<ManagedDetector> detectors) {
            schedule.clear();
            for (int i = 0; i < detectors.size(); i++) {
                ManagedDetector detector = detectors.get(i);
                Long period = detector.updateFrequency();
                if (period != null) {
                    Job job = new Job(detector);
                    // Staggers first runs by one second per list position, and detectors without a
                    // period still count. With three detectors where the second has no period, the
                    // first runs at once and the third after 2000 ms.
                    job.nextRun = now + (i * 1000);
                    schedule.add(job);
                }
            }
        }

        private void updateDetector(ManagedDetector detector) {
            if (detector.shouldUpdate()) {
                detector.update();
            }
        }

        /**
         * Only detectors with a non-null period were queued by init, which the assert relies on.
         * The period is read again on each run, and the time is taken after update returns. So a
         * 60000 ms period with a 200 ms update starts the next run 60200 ms after this one began.
         */
        private void updateJobNextExecution(ManagedDetector detector) {
            Long nextRun = detector.updateFrequency();
            assert nextRun != null;
            mNextJob.nextRun = SystemClock.elapsedRealtime() + nextRun;
            schedule.add(mNextJob);
        }

        private void scheduleNextJob() {
            if (!schedule.isEmpty()) {
                mNextJob = schedule.poll();
                // Zero or negative when the job is already overdue; it goes to the timer
                // unchanged.
                long nextTriggerTime = mNextJob.nextRun - SystemClock.elapsedRealtime();
                mTimer.startOrRestart(nextTriggerTime, this);
            }
        }
    }

    private static class Job {

        /**
         * Holds the detector weakly; run treats a cleared reference as a lost detector.
         */
        public final WeakReference<ManagedDetector> job;
        public long nextRun;

        private Job(ManagedDetector job) {
            this.job = new WeakReference<>(job);
        }
    }


}
