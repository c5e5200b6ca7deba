/*
 * Fills a stream item builder from per-app display settings and, for Android notifications, adds
 * the id, category and action messages the item carries. map reads the settings through the
 * content resolver on each call and dispatches on the original object's type. Android status bar
 * content gets the full setup, an ANCS notification only has its explicit per-app overrides
 * copied, and any other object leaves the builder unchanged. Android items use the shared
 * base-class helpers to resolve each display field, per-app value first and default second. The
 * same generateNotificationId string is used for the item and its remind-me-later payload, so both
 * identify the notification alike.
 */
package com.galteria.communication.notifications.mappers;

import android.content.ContentResolver;

import com.galteria.communication.actions.AndroidDismissActionBuilder;
import com.galteria.communication.actions.AndroidSBNActionBuilder;
import com.galteria.communication.actions.RemindMeLaterActionBuilder;
import com.galteria.communication.bluetooth.channel_messages.ANCSNotification;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.notifications.AndroidSBNContent;
import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;
import com.galteria.data.object.assistant.ApplicationDisplayMapperSettings;
import com.galteria.data.object.assistant.DisplayMapperSetting;
import com.galteria.data.object.assistant.DisplayMapperSettings;

import java.util.LinkedList;
import java.util.List;

public class DisplaySettingsApplicationMapper extends DisplaySettingsMapper {

    /**
     * Inner destination written into every action payload, separate from the outer message
     * destinations "phone" and "watch".
     */
    private static final String ACTION_DESTINATION = "android";
    private static final String DISMISS_TITLE = "Dismiss";
    private static final String REMIND_ME_LATER_TITLE = "Remind me later";
    /**
     * Broadcast filter carried in both the dismiss payload and each app-action payload.
     */
    public static final String NOTIFICATION_DETECTOR_INTENT_FILTER = "com.oliodevices.NotificationDetector";

    private ContentResolver contentResolver;

    public DisplaySettingsApplicationMapper(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    //NEED TO set up a content observer to check for changes in Default Mappings
    @Override
    public void map(StreamItemBuilder streamItemBuilder, Object originalObject) {

        // Read once per call and shared by both handlers.
        DisplayMapperSettings displayMapperSettings = ApplicationDisplayMapperSettings.get(contentResolver);
        if(originalObject instanceof AndroidSBNContent) {
            handleAndroidSBNContent(streamItemBuilder, (AndroidSBNContent)originalObject, displayMapperSettings);
        } else if (originalObject instanceof ANCSNotification) {
            handleANCSNotification(streamItemBuilder, (ANCSNotification)originalObject, displayMapperSettings);
        }
    }

    /**
     * The per-app setting is looked up by package name and is null when the package has no entry.
     * The default setting is dereferenced whenever a per-app field is missing, so it must be
     * non-null.
     */
    private void handleAndroidSBNContent(StreamItemBuilder streamItemBuilder, AndroidSBNContent androidSBNContent, DisplayMapperSettings displayMapperSettings) {
        //These settings are exact settings for this application
        DisplayMapperSetting displayMapperSettingForThisApp = displayMapperSettings.getSettingsMap().get(androidSBNContent.getPackageName());
        //Fall Back Settings are default settings for all Android Applications
        DisplayMapperSetting defaultDisplayMapperSettingsForAndroid = displayMapperSettings.getDefaultSetting();

        //Setting the Correct Category for this app
        String notificationTag = androidSBNContent.getCategory();
        //get the category enum for this tag
        NotificationFilters.Category androidDefaultCategory = (NotificationFilters.fromName(notificationTag));
        // Take a notification tagged as one category whose package entry names another: it ends up
        // with the entry's category. With no entry, or an entry whose category is null, the
        // category mapped from the tag by fromName stays.
        if(displayMapperSettingForThisApp != null && displayMapperSettingForThisApp.getCategory() != null) {
            androidDefaultCategory = displayMapperSettingForThisApp.getCategory();
        }

        //NOTIFICATION ID
        streamItemBuilder.setNotificationId(generateNotificationId(androidSBNContent));
        streamItemBuilder.setNotificationCategory(androidDefaultCategory);

        //apply generic settings
        applyDisplaySettings(streamItemBuilder, displayMapperSettingForThisApp, defaultDisplayMapperSettingsForAndroid);
        //apply settings specific to Android
        applyAndroidSpecificDisplaySettings(streamItemBuilder, androidSBNContent, displayMapperSettingForThisApp, defaultDisplayMapperSettingsForAndroid);

        //BUILD THE ACTION AND DISMISS BUTTONS
        streamItemBuilder.setDismissAction(getDismissAction(androidSBNContent));
        // The app's own actions go in first; the remind-me-later message is appended after them,
        // so it follows them in the list.
        streamItemBuilder.setActions(getAppActions(androidSBNContent));

        //Remind Me Later
        streamItemBuilder.addActionToActionList(
                new MessageBuilder()
                        .setDestination("watch")
                        .setAction(Message.Action.CREATE_OR_UPDATE)
                        .setPayload(RemindMeLaterActionBuilder.aRemindMeLaterAction().setNotificationId(generateNotificationId(androidSBNContent)).build())
                        .build()
        );

    }

    /**
     * Only the fields that the per-app entry for the ANCS app name actually sets are copied.
     * Nothing falls back to the default setting, and an app without an entry returns with the
     * builder unchanged.
     */
    private void handleANCSNotification(StreamItemBuilder builder, ANCSNotification ancsNotification,
            DisplayMapperSettings mapperSettings) {
        DisplayMapperSetting removeThisSetting = mapperSettings.getSettingsMap().get(ancsNotification.getAppName());
        if (removeThisSetting == null) {
            return;
        }

        if (removeThisSetting.getCategory() != null) {
            builder.setNotificationCategory(removeThisSetting.getCategory());
        }
        if (removeThisSetting.getDisplayType() != null) {
            builder.setDisplayType(removeThisSetting.getDisplayType());
        }
        if (removeThisSetting.getVibrationType() != null) {
            builder.setVibrationType(removeThisSetting.getVibrationType());
        }
        if (removeThisSetting.getStreamType() != null) {
            builder.setStreamType(removeThisSetting.getStreamType());
        }
    }

    /**
     * Returns a String builder notificationId of the form packageName-tag-id
     *
     * @param androidSBNContent
     * @return
     */
    public String generateNotificationId(AndroidSBNContent androidSBNContent) {
        // For example, package com.example.mail, a null tag and id 7 give
        // "com.example.mail-null-7", because string concatenation writes a null tag as "null".
        return androidSBNContent.getPackageName() + "-" + androidSBNContent.getTag() + "-" + androidSBNContent.getId();
    }

    public Message getDismissAction(AndroidSBNContent androidSBContent) {
        String tag = androidSBContent.getTag();

        // The payload carries the tag, id, key and package that identify the original
        // notification, plus the fixed filter, inner destination and title; the action type is
        // left as an empty string.
        Message dismissAction = new MessageBuilder()
                .setAction(Message.Action.CREATE_OR_UPDATE)
                .setDestination("phone")
                .setPayload(AndroidDismissActionBuilder.anAndroidDismissAction()
                        .setTag(tag)
                        .setNotificationId(androidSBContent.getId())
                        .setNotificationKey(androidSBContent.getKey())
                        .setActionType("")
                        .setPackageName(androidSBContent.getPackageName())
                        .setBroadcastFilter(NOTIFICATION_DETECTOR_INTENT_FILTER)
                        .setDestination(ACTION_DESTINATION)
                        .setTitle(DISMISS_TITLE)
                        .build())
                .build();

        return dismissAction;
    }
    /**
     * Builds all the Actions this application's notification supports
     * These are Actions like reply etc...
     *
     * @param androidSBContent
     * @return
     */
    public List<Message> getAppActions(AndroidSBNContent androidSBContent) {

        // Returns an empty list, never null, when the notification has no action titles.
        List<Message> actions = new LinkedList<>();

        //ADD A MESSAGE OBJECT FOR EACH SUPPORTED ACTION
        if (androidSBContent.getActionTitles() != null) {
            // actionIndex counts up from 0 in title order, so titles Reply and Archive get indexes
            // 0 and 1, and each message points back to its position. Every message shares the
            // notification's unique SBN id as its action id.
            int actionIndex = 0;
            for (String title : androidSBContent.getActionTitles()) {
                actions.add(
                        new MessageBuilder()
                                .setAction(Message.Action.CREATE_OR_UPDATE)
                                .setDestination("phone")
                                .setPayload(AndroidSBNActionBuilder.anAndroidSBNAction()
                                        .setType("")
                                        .setActionId(androidSBContent.getUniqueSBNId())
                                        .setActionIndex(actionIndex++)
                                        .setTag(androidSBContent.getTag())
                                        .setNotificationId(androidSBContent.getId())
                                        .setBroadcastFilter(NOTIFICATION_DETECTOR_INTENT_FILTER)
                                        .setDestination(ACTION_DESTINATION)
                                        .setTitle(title)
                                        .build())
                                .build()
                );
            }
        }

        return actions;
    }

}
