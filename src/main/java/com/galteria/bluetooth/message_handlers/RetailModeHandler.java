/*
 * Switches a demo mode on or off and drives its side effects. handle echoes the requested enabled
 * flag back to the phone and then applies it; register applies the flag stored for boot. Applying
 * the flag stores it. Enabling also restarts a repeating timer that sends a fixed set of sample
 * stream items, fills the media control with a paused sample track and, five seconds later, queues
 * a request to turn Bluetooth off on the watch. Disabling cancels the timer.
 */
package com.galteria.bluetooth.message_handlers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galteria.communication.actions.Action;
import com.galteria.communication.actions.WatchSettingsAction;
import com.galteria.communication.actions.WatchSettingsActionBuilder;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;
import com.galteria.data.object.media.MediaControl;
import com.galteria.server.RequestManager;
import com.galteria.state.RetailMode;
import com.galteria.util.ALog;
import com.galteria.util.RecoveryTimer;
import com.galteria.util.SharedUtils;

import java.util.concurrent.TimeUnit;

public class RetailModeHandler implements MessageHandler {

    /**
     * Five minutes, 300000 ms, between repeats of the sample notifications.
     */
    private static final long REFRESH_INTERVAL = TimeUnit.MINUTES.toMillis(5);

    private Context mContext;
    /**
     * Null until retail mode is first enabled; replaced with a new timer on each enable.
     */
    private RecoveryTimer mSampleNotificationTimer;

    public RetailModeHandler(Context context) {
        mContext = context;
    }

    @Override
    public boolean canHandle(final Message message) {
        return message.getPayload() instanceof RetailMode;
    }

    @Override
    public void handle(final Context context, Message message) {
        // The reply carries only the enabled flag of the request and is queued before the mode is
        // applied locally.
        RetailMode retailModeRequest = (RetailMode) message.getPayload();
        RetailMode retailModeResponse = new RetailMode();
        retailModeResponse.setEnabled(retailModeRequest.isEnabled());

        Message retailModeResponseMessage = new MessageBuilder()
            .setAction(Message.Action.CREATE_OR_UPDATE)
            .setPayload(retailModeResponse)
            .setSource("watch")
            .setDestination("phone")
            .build();

        RequestManager.enqueueRequest(context, retailModeResponseMessage);
        setRetailMode(retailModeRequest.isEnabled());

    }

    @Override
    public void register() {
        // Restore the retail mode state stored for boot.
        setRetailMode(SharedUtils.bootInRetailMode(mContext));
    }

    @Override
    public void unregister() {}

    private void setRetailMode(boolean retailMode) {
        ALog.d("Set retail mode: %b", retailMode);
        SharedUtils.setRetailMode(retailMode, mContext);

        if (retailMode) {
            // Any earlier timer is cancelled first, so enabling twice does not leave two timers
            // sending samples.
            if (mSampleNotificationTimer != null) {
                mSampleNotificationTimer.cancel();
            }
            mSampleNotificationTimer = new RecoveryTimer(getClass().getCanonicalName());
            // new Handler() binds to the looper of the calling thread, so setRetailMode must be
            // called on a thread that has one.
            mSampleNotificationTimer.init(mContext, new Handler());
            // A first delay of 0 sends the samples at once, then every REFRESH_INTERVAL.
            mSampleNotificationTimer.setRepeating(0, REFRESH_INTERVAL, new SampleNotificationRunnable());

            MediaControl control = MediaControl.mediaControl(mContext.getContentResolver());
            control.setTopText("Coldplay");
            control.setBottomText("Strawberry Swing");
            // Duration is in milliseconds: 249000 is 4 minutes 9 seconds.
            control.setDuration(249000);
            control.setMediaState(MediaControl.MediaState.Paused);
            control.save(mContext.getContentResolver());

            // Posted on the main looper with a 5000 ms delay, independently of the timer.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Message disableBluetoothMessage = new MessageBuilder()
                        .setDestination("watch")
                        .setPayload(WatchSettingsActionBuilder.aWatchSettingsAction()
                            .setDestination("watch")
                            .setAction(WatchSettingsAction.Action.TURN_BLUETOOTH_OFF).build())
                        .build();

                    RequestManager.enqueueRequest(mContext, disableBluetoothMessage);
                }
            }, TimeUnit.SECONDS.toMillis(5));

        } else {
            // Only the timer is stopped here; the flag was already stored above.
            if (mSampleNotificationTimer != null) {
                mSampleNotificationTimer.cancel();
            }
        }
    }

    /**
     * A new instance is built on each enable, so its sample messages are created once per timer
     * and re-sent unchanged on every tick.
     */
    private class SampleNotificationRunnable implements Runnable {

        /**
         * Seven items with fixed ids 0 to 6; all but the Olio Assist prompt use the EARLIER stream
         * type.
         */
        private Message[] sampleStreamItems = {
            buildStreamItemMessage(0, "Sam", "Did you catch the game last night? What a finish! I love when they come down to the end like that.",
                    NotificationFilters.Category.MESSAGING, StreamItem.StreamType.EARLIER, "Remind me"),
            buildStreamItemMessage(1, "Missed Call", "Dana", NotificationFilters.Category.MISSED_CALL, StreamItem.StreamType.EARLIER, "Call back"),
            buildStreamItemMessage(2, "Alex", "Hey guys, I'm trying to get a head count on who's going on the trip next month. Send me a reply if you're available.",
                    NotificationFilters.Category.EMAIL, StreamItem.StreamType.EARLIER, "Done"),
            buildStreamItemMessage(3, "Facebook", "Jordan Lee sent a friend request.",
                    NotificationFilters.Category.SOCIAL, StreamItem.StreamType.EARLIER, "Accept"),
            buildStreamItemMessage(4, "Olio Assist", "You're about to start a meeting. Would you like to silence your notifications?",
                    NotificationFilters.Category.OLIO_ASSIST, StreamItem.StreamType.LATER, "Yes"),
            buildStreamItemMessage(5, "ESPN", "Harlem Globetrotters 104 \nWashington Generals 98",
                    NotificationFilters.Category.ENTERTAINMENT, StreamItem.StreamType.EARLIER, "Remind me"),
            buildStreamItemMessage(6, "Stock Update", "Dow Jones Industrial Average\nINDEXDJX: .DJI \n18570.85 \u219153.62 (.29%)",
                    NotificationFilters.Category.BUSINESS_FINANCE, StreamItem.StreamType.EARLIER, "Remind me")
        };

        @Override
        public void run() {
            // enqueueRequests takes the content resolver, unlike the single-message calls in this
            // class, which take the Context.
            RequestManager.enqueueRequests(mContext.getContentResolver(), sampleStreamItems);
        }

        /**
         * Wraps one sample StreamItem in a watch-bound message: the same text fills overview and
         * detail, the id is the decimal string of notificationId, and the item is silenced. It
         * carries a Dismiss action plus one action titled positiveActionTitle, each wrapped in its
         * own message.
         */
        private Message buildStreamItemMessage(int notificationId, String topText, String bottomText,
                                       NotificationFilters.Category category, StreamItem.StreamType streamType, String positiveActionTitle) {
            Action dismissAction = new Action();
            dismissAction.setTitle("Dismiss");

            Action positiveAction = new Action();
            positiveAction.setTitle(positiveActionTitle);
            StreamItem streamItem = new StreamItemBuilder()
                .setOverviewTopText(topText)
                .setOverviewBottomText(bottomText)
                .setDetailTitle(topText)
                .setDetailText(bottomText)
                .setNotificationCategory(category)
                .setNotificationId(Integer.toString(notificationId))
                .setPackageName(getClass().getCanonicalName())
                .setStreamType(streamType)
                .setSilenced()
                .setDismissAction(new MessageBuilder().setDestination("watch").setPayload(dismissAction).build())
                .addActionToActionList(new MessageBuilder().setDestination("watch").setPayload(positiveAction).build())
                .build();

            return new MessageBuilder()
                .setDestination("watch")
                .setPayload(streamItem)
                .build();
        }
    }
}
