/*
 * Handles messages whose payload is Android status-bar notification content and turns them into
 * StreamItems for the watch. Notifications older than a day are dropped. The rest pass through a
 * fixed mapper list, then the rule mappers last reported by the ActiveRuleMonitor, then group
 * checks that can ignore the item or change the message action. Incoming calls update the stored
 * PhoneCallStatus. Other items are posted to the main thread and delivered to the notification
 * listener. register() only starts the rule monitor.
 */
package com.galteria.controller.assistant;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galteria.bluetooth.bluetooth3.NotificationListener;
import com.galteria.communication.actions.Action;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.communication.notifications.AndroidSBNContent;
import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.mappers.AndroidGroupNotificationsToDeleteMapper;
import com.galteria.communication.notifications.mappers.AndroidGroupNotificationsToIgnoreMapper;
import com.galteria.communication.notifications.mappers.AssistantMapper;
import com.galteria.communication.notifications.mappers.CategoriesToIgnoreMapper;
import com.galteria.communication.notifications.mappers.DefaultPackagesToIgnoreMapper;
import com.galteria.communication.notifications.mappers.DisplaySettingsApplicationMapper;
import com.galteria.communication.notifications.mappers.DisplaySettingsCategoriesMapper;
import com.galteria.communication.notifications.mappers.DoNotDisturbMapper;
import com.galteria.communication.notifications.mappers.IgnoreOldNotificationsMapper;
import com.galteria.communication.notifications.mappers.RemindMeLaterMapper;
import com.galteria.communication.notifications.mappers.UserSpecifiedPackagesToIgnoreMapper;
import com.galteria.communication.notifications.mappers.rule.ActiveRuleMonitor;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;
import com.galteria.data.object.phone.PhoneCallStatus;
import com.galteria.util.ALog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This class maps Android notifications to a StreamItem
 *
 */
public class NotificationToStreamItemMapper implements MessageHandler {
    /**
     * Held weakly so this mapper does not keep the listener alive; it is checked for null on each
     * delivery.
     */
    private final WeakReference<NotificationListener> mNotificationListener;
    private final Handler mHandler;
    private List<AssistantMapper> mappers;
    private ContentResolver mContentResolver;

    private List<AssistantMapper> dynamicMappers = null;
    private AndroidGroupNotificationsToDeleteMapper androidGroupNotificationsToDeleteMapper;
    private AndroidGroupNotificationsToIgnoreMapper androidGroupNotificationsToIgnoreMapper;

    private ActiveRuleMonitor ruleMonitor;

    public NotificationToStreamItemMapper(Context applicationContext, NotificationListener notificationListener, ContentResolver contentResolver) {
        mContentResolver = contentResolver;
        mNotificationListener = new WeakReference<>(notificationListener);
        // Deliveries to the listener run on the main looper, whichever thread calls handle().
        mHandler = new Handler(Looper.getMainLooper());
        // Applied in list order on the same builder, so later entries can override fields set by
        // earlier ones.
        mappers = Arrays.asList(
                new DisplaySettingsApplicationMapper(contentResolver),
                new DisplaySettingsCategoriesMapper(contentResolver),
                new DisplaySettingsApplicationMapper(contentResolver),
                new DefaultPackagesToIgnoreMapper(contentResolver),
                new CategoriesToIgnoreMapper(contentResolver),
                new UserSpecifiedPackagesToIgnoreMapper(contentResolver),
                new IgnoreOldNotificationsMapper(),
                new DoNotDisturbMapper(contentResolver),
                new RemindMeLaterMapper(contentResolver)
        );
        androidGroupNotificationsToDeleteMapper = new AndroidGroupNotificationsToDeleteMapper(contentResolver);
        androidGroupNotificationsToIgnoreMapper = new AndroidGroupNotificationsToIgnoreMapper(contentResolver);
        // Replaces the dynamic list wholesale, and a null list is accepted, which disables rule
        // mapping until the next update.
        ruleMonitor = new ActiveRuleMonitor(contentResolver, applicationContext) {
            @Override
            public void activeMappersUpdate(ArrayList<AssistantMapper> mappers) {
                if (mappers != null) {
                    ALog.d("NotificationToStreamItemMapper: Received active rules");

                    for (AssistantMapper m : mappers) {
                        ALog.d("mapper: %s value: %s ", m.getClass().getSimpleName(), m.toString());
                    }
                }
                NotificationToStreamItemMapper.this.dynamicMappers = mappers;
            }
        };
    }

    @Override
    public boolean canHandle(Message message) {
        // handle() casts the payload without checking, so it relies on this test having passed
        // first.
        return message.getPayload() instanceof AndroidSBNContent;
    }

    @Override
    public void handle(Context context, Message message) {
        AndroidSBNContent content = (AndroidSBNContent) message.getPayload();
        StreamItemBuilder builder = new StreamItemBuilder();
        // Discard notifications older than a day, then filter the rest through the mappers
        if (Calendar.getInstance().getTime().getTime() - TimeUnit.DAYS.toMillis(1) <= content.getDate().getTime()) {
            builder.setPackageName(content.getPackageName());
            builder.setDateCreated(content.getDate());

            for (AssistantMapper mapper : mappers) {
                mapper.map(builder, content);
            }

            if (dynamicMappers != null) {
                for (AssistantMapper mapper : dynamicMappers) {
                    mapper.map(builder, content);
                }
            }

            // The ignore check runs after all mappers, so it sees the fully mapped builder.
            boolean ignoreNotification = androidGroupNotificationsToIgnoreMapper.shouldIgnoreGroupNotification(content, builder);
            if (!ignoreNotification) {
                // The outgoing action may differ from the incoming message's action, depending on
                // the group check.
                final Message.Action action = androidGroupNotificationsToDeleteMapper.getAction(content, builder, message.getAction());
                final StreamItem notification = builder.build();
                if (notification.getNotificationCategory() == NotificationFilters.Category.INCOMING_CALL) {
                    //Generate/update the phone call status object
                    PhoneCallStatus phoneCallStatus = PhoneCallStatus.phoneCallStatus(mContentResolver);
                    phoneCallStatus.setPhoneNumber(notification.getOverviewTopText());
                    List<Message> actions = notification.getActions();
                    for (Message actionMessage : actions) {
                        // Assumes every action payload is an Action. Titles match
                        // case-insensitively, and if several match, the last one wins.
                        Action phoneCallAction = (Action) actionMessage.getPayload();
                        if (phoneCallAction.getTitle().equalsIgnoreCase("DISMISS") || phoneCallAction.getTitle().equalsIgnoreCase("DECLINE")) {
                            phoneCallStatus.setDeclineActionMessage(actionMessage);
                        }
                    }
                    //Clear out the allowable actions
                    phoneCallStatus.setActionsMessages(null);
                    phoneCallStatus.save(mContentResolver);
                } else {
                    // Skipped for incoming calls, which are stored in PhoneCallStatus and never
                    // sent as stream items.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            NotificationListener eventManager = mNotificationListener.get();
                            // The listener is only weakly held and may already be gone
                            if (eventManager == null) {
                                return;
                            }
                            eventManager.messageReceived(new MessageBuilder().setDestination("watch").setSource("watch").setPayload(notification).setAction(action).build());
                        }
                    });
                }
            }
        }
    }

    @Override
    public void register(){
        ruleMonitor.register();
    }

    @Override
    public void unregister(){
        ruleMonitor.unregister();
    }
}
