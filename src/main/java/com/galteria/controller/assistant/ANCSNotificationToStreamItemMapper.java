/*
 * Turns iOS notifications stored in the ANCSNotification table into messages for the watch. A
 * content observer, attached by register(), reacts to row changes. Deleted rows trigger a
 * navigation dismissal check. For inserted rows, the first notification is loaded, converted by
 * messageFromANCSNotification, and handed to the event manager. Conversion drops notifications
 * older than a day and diverts incoming calls and navigation updates elsewhere. Everything else
 * becomes a StreamItem, shaped first by a fixed list of mappers and then by whatever rule mappers
 * the ActiveRuleMonitor last supplied.
 */
package com.galteria.controller.assistant;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.galteria.bluetooth.events.EventManager;
import com.galteria.communication.actions.IosANCSAction;
import com.galteria.communication.actions.IosANCSActionBuilder;
import com.galteria.communication.actions.RemindMeLaterActionBuilder;
import com.galteria.communication.bluetooth.channel_messages.ANCSNotification;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.communication.notifications.NavigationNotification;
import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.mappers.AssistantMapper;
import com.galteria.communication.notifications.mappers.CategoriesToIgnoreMapper;
import com.galteria.communication.notifications.mappers.DisplaySettingsApplicationMapper;
import com.galteria.communication.notifications.mappers.DisplaySettingsCategoriesMapper;
import com.galteria.communication.notifications.mappers.DoNotDisturbMapper;
import com.galteria.communication.notifications.mappers.IgnoreOldNotificationsMapper;
import com.galteria.communication.notifications.mappers.RemindMeLaterMapper;
import com.galteria.communication.notifications.mappers.rule.ActiveRuleMonitor;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;
import com.galteria.data.object.assistant.rule.Rule;
import com.galteria.data.object.phone.PhoneCallStatus;
import com.galteria.util.ALog;
import com.galteria.util.NavigationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class ANCSNotificationToStreamItemMapper implements MessageHandler {
    private Context context;
    private ContentResolver contentResolver;
    /**
     * Built once in the constructor and run in list order on every notification. Each mapper edits
     * the same builder, so a later mapper can overwrite what an earlier one set.
     */
    private List<AssistantMapper> staticMappers = null;
    /**
     * Stays null until the rule monitor first reports. Each callback replaces the whole list
     * rather than merging into it, and messageFromANCSNotification checks for null before using
     * it.
     */
    private List<AssistantMapper> dynamicMappers = null;
    private EventManager eventManager;
    ANCSNotificationContentObserver observer;
    protected ActiveRuleMonitor ruleMonitor;

    public ANCSNotificationToStreamItemMapper(
            Context context, ContentResolver contentResolver,
            EventManager eventManager) {
        this.contentResolver = contentResolver;
        this.context = context;
        this.eventManager = eventManager;
        // The Handler is bound to the main looper, so onChange runs on the main thread.
        observer = new ANCSNotificationContentObserver(new Handler(context.getMainLooper()));
        staticMappers = Arrays.asList(
                new DisplaySettingsApplicationMapper(contentResolver),
                new DisplaySettingsCategoriesMapper(contentResolver),
                new CategoriesToIgnoreMapper(contentResolver),
                new IgnoreOldNotificationsMapper(),
                new DoNotDisturbMapper(contentResolver),
                new RemindMeLaterMapper(contentResolver)
        );
        // The callback logs only the mappers that are Rule instances, but it stores the full list
        // it receives, so non-Rule mappers are still applied.
        ruleMonitor = new ActiveRuleMonitor(contentResolver,context) {
            @Override
            public void activeMappersUpdate(ArrayList<AssistantMapper> mappers) {
                ALog.d("ActiveMappersUpdate: ");
                for(AssistantMapper am : mappers){
                    if(am instanceof Rule) {
                        Rule amRule = (Rule) am;
                        ALog.d("ActiveMappersUpdate, current active mapper/rule: %s, %s", amRule.typeName(), amRule.toString());
                    }
                }
                ANCSNotificationToStreamItemMapper.this.dynamicMappers = mappers;
            }
        };
    }

    @Override
    public boolean canHandle(Message message) {
        // Always false, so this class never claims routed messages; its work is driven entirely by
        // the content observer.
        return false;
    }

    @Override
    public void handle(Context context, Message message) {
    }

    /**
     * Builds a message carrying a StreamItem description of the ANCSNotification.
     *
     * @param ios_notification The source notification
     * @return The message for the watch, or null if the notification is too old, an incoming call or a navigation update
     */
    protected Message messageFromANCSNotification(ANCSNotification ios_notification) {
        final Message notification;
        long t0 = System.currentTimeMillis();
        // These IDs are written into the positive, negative and incoming-call actions, so all of
        // them carry the same command ID.
        final byte positiveActionID = (byte) 0;
        final byte negativeActionID = (byte) 1;
        final byte commandIDPerformNotificationAction = (byte) 2;
        // Cutoff example: with now = 100,000,000 ms and one day = 86,400,000 ms, any date below
        // 13,600,000 yields null. A date exactly at the cutoff is kept because the comparison is
        // strict.
        if(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1) > ios_notification.getANCSDate()) {
            notification = null;
        } else {
            ALog.d("messageFromAncsnotification: %s",ios_notification.toString());
            // Incoming calls never become stream items. They only refresh the stored
            // PhoneCallStatus, and the method returns null.
            if (ios_notification.getCategory() == NotificationFilters.Category.INCOMING_CALL) {
                updatePhoneCallStatus(ios_notification, negativeActionID, commandIDPerformNotificationAction);
                notification = null;
            } else {
                // check if it is navigation
                ALog.d("Notification=CREATE_UPDATE, From='%s', Category=LOCATION", ios_notification.getAppName());
                // A non-null parse result means a navigation update. It is stored through
                // NavigationUtils and the phone vibrates, instead of a stream item being built.
                NavigationNotification data = NavigationUtils.parse(ios_notification);
                if (data != null) {
                    ALog.d("Notification=CREATE_UPDATE, From='%s', Category=LOCATION, Direction='%s', Target='%s'", ios_notification.getAppName(), data.direction, data.target);
                    NavigationUtils.insertNotification(context, data);
                    NavigationUtils.vibrate(context);
                    notification = null;
                } else {
                    // Positive action
                    String positiveActionTitle = ios_notification.getPositiveActionLabel();
                    // The label must be non-null here because length() is called on it; an empty
                    // label falls back to "Ok".
                    if(positiveActionTitle.length() <= 0){
                        positiveActionTitle = "Ok";
                    }
                    // Built unconditionally, but it is attached to the stream item only at the
                    // later check, and only when the original label is non-empty.
                    IosANCSAction positiveAncsAction = new IosANCSActionBuilder()
                            .setActionID(positiveActionID)
                            .setNotificationUID(ios_notification.getANCSId())
                            .setCommandID(commandIDPerformNotificationAction)
                            .setTitle(positiveActionTitle)
                            .setANCSNotificationHashedId(ios_notification.hashedId())
                            .build();

                    // Negative action
                    String negativeActionTitle = ios_notification.getNegativeActionLabel();
                    if(negativeActionTitle.length() <= 0){
                        negativeActionTitle = "Dismiss";
                    }
                    // This action ends up as the stream item's dismiss action, addressed back to
                    // the phone.
                    IosANCSAction negativeAncsAction = new IosANCSActionBuilder()
                            .setActionID(negativeActionID)
                            .setNotificationUID(ios_notification.getANCSId())
                            .setCommandID(commandIDPerformNotificationAction)
                            .setTitle(negativeActionTitle)
                            .setANCSNotificationHashedId(ios_notification.hashedId())
                            .build();

                    // Fall back to the message text when there is no subtitle
                    String bottomText = ios_notification.getSubtitle();
                    // A subtitle of null or "" makes the overview's second line repeat the full
                    // message text.
                    if (bottomText == null || bottomText.equals("")) {
                        bottomText = ios_notification.getMessage();
                    }

                    // The title feeds both the overview top text and the detail title. The hashed
                    // ID links the item to the remind-me-later action added further down.
                    StreamItemBuilder notificationBuilder = new StreamItemBuilder()
                            .setDateCreated(new Date(ios_notification.getANCSDate()))
                            .setNotificationId(ios_notification.hashedId())
                            .setOverviewTopText(ios_notification.getTitle())
                            .setPackageName(ios_notification.getAppName())
                            .setOverviewBottomText(bottomText)
                            .setDetailTitle(ios_notification.getTitle())
                            .setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL)
                            .setVibrationType(StreamItem.VibrationType.ONCE)
                            .setStreamType(StreamItem.StreamType.EARLIER)
                            .setDetailText(ios_notification.getMessage())
                            .setNotificationCategory(ios_notification.getCategory())
                            .setDismissAction(new MessageBuilder()
                                    .setDestination("phone")
                                    .setAction(Message.Action.CREATE_OR_UPDATE)
                                    .setPayload(negativeAncsAction)
                                    .build());

                    // Static mappers always run before dynamic ones, so rule mappers get the last
                    // word on any field both of them set.
                    for (AssistantMapper mapper : staticMappers) {
                        mapper.map(notificationBuilder, ios_notification);
                    }


                    ALog.d("About to run through dynamic Mappers");
                    // Null until the rule monitor's first callback, in which case only the static
                    // mappers apply.
                    if (dynamicMappers != null) {

                        ALog.d("About to run through dynamic Mappers. Number: %d", dynamicMappers.size());
                        for (AssistantMapper mapper : dynamicMappers) {
                            ALog.d("Mapping dynamic rule %s, %s ", mapper.getClass(), mapper.toString());
                            mapper.map(notificationBuilder, ios_notification);
                        }
                    }

                    // This tests the original label, not the "Ok" fallback, so a notification
                    // without a positive label gets no positive action. When one is added it sits
                    // at index 0, ahead of remind-me-later.
                    if (ios_notification.getPositiveActionLabel().length() > 0) {
                        notificationBuilder.addActionToActionList(new MessageBuilder()
                                .setDestination("phone")
                                .setAction(Message.Action.CREATE_OR_UPDATE)
                                .setPayload(positiveAncsAction)
                                .build()).setDefaultActionIndex(0);
                    }

                    // Add remind me later
                    notificationBuilder.addActionToActionList(new MessageBuilder()
                            .setDestination("watch")
                            .setAction(Message.Action.CREATE_OR_UPDATE)
                            .setPayload(RemindMeLaterActionBuilder.aRemindMeLaterAction()
                                    .setNotificationId(ios_notification.hashedId())
                                    .build())
                            .build());

                    // The message's source is the phone and its destination the watch; the
                    // StreamItem built above is its payload.
                    notification = new MessageBuilder()
                            .setPayload(notificationBuilder.build())
                            .setSource("phone")
                            .setDestination("watch")
                            .build();

                    // The measured time includes all mapper calls, so slow rules show up in this
                    // log line.
                    long t1 = System.currentTimeMillis();
                    ALog.d("ANCSNotificationToStreamItemMapper: processing time: %d", t1-t0);
                }
            }
        }
        return notification;
    }

    /**
     * Loads the current call status and sets the number from the notification title. It attaches a
     * decline action, defaulting its title to "Decline", then saves. Unlike the stream actions,
     * this action carries no hashed notification ID.
     */
    private void updatePhoneCallStatus(ANCSNotification ios_notification, byte negativeActionID, byte commandIDPerformNotificationAction) {
        PhoneCallStatus phoneCallStatus = PhoneCallStatus.phoneCallStatus(contentResolver);
        phoneCallStatus.setPhoneNumber(ios_notification.getTitle());
        String negativeActionTitle = ios_notification.getNegativeActionLabel();
        if (negativeActionTitle.length() <= 0) {
            negativeActionTitle = "Decline";
        }
        IosANCSAction ancsAction = new IosANCSActionBuilder()
                .setActionID(negativeActionID)
                .setNotificationUID(ios_notification.getANCSId())
                .setCommandID(commandIDPerformNotificationAction)
                .setTitle(negativeActionTitle)
                .build();
        phoneCallStatus.setDeclineActionMessage(new MessageBuilder()
                .setDestination("phone")
                .setAction(Message.Action.CREATE_OR_UPDATE)
                .setPayload(ancsAction)
                .build());
        phoneCallStatus.save(contentResolver);
    }

    @Override
    public void register(){
        // Descendant notifications are enabled, so changes to individual row URIs, with their
        // operation query parameter, also reach onChange.
        contentResolver.registerContentObserver(ANCSNotification.staticFactory().getRecordInstance().tableUri(), true, observer);
        ruleMonitor.register();
    }

    @Override
    public void unregister(){
        // Undoes both halves of register(), so after this neither table changes nor rule updates
        // are processed.
        contentResolver.unregisterContentObserver(observer);
        ruleMonitor.unregister();
    }

    private class ANCSNotificationContentObserver extends ContentObserver {
        public ANCSNotificationContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning false makes the observer skip change notifications that it caused itself.
            return false;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Message notificationMessage;
            // Objects.equals tolerates a missing operation parameter. Any value other than
            // "deleted" or "inserted" is ignored.
            if (Objects.equals(uri.getQueryParameter("operation"), "deleted")) {
                // register erase
                ALog.d("Notification=CONTENT_CHANGED, Event=ERASE, Uri='%s'", uri);
                NavigationUtils.checkDismissal(contentResolver);
            } else if (Objects.equals(uri.getQueryParameter("operation"), "inserted")) {
                ALog.d("ANCSNotificationToStreamItemMapper: got past the check to prevent updates from appearing");
                // A null result, for example when the row is already gone, is handled like an
                // erase.
                ANCSNotification sourceNotification = ANCSNotification.firstNotificationFromUri(uri, contentResolver);
                if (sourceNotification == null) {
                    ALog.d("Notification=CONTENT_CHANGED, Event=ERASE_NOT_FOUND, Uri='%s'", uri);
                    NavigationUtils.checkDismissal(contentResolver);
                } else {
                    ALog.d("Notification=CONTENT_CHANGED, Event=CREATE_UPDATE, Uri='%s'", uri);
                    notificationMessage = messageFromANCSNotification(sourceNotification);
                    // The result can be null for old, call or navigation notifications, and it is
                    // passed on unchanged.
                    eventManager.messageReceived(notificationMessage);
                }
            }
        }
    }
}
