/*
 * Defines the category-based display mapper settings record, a DisplayMapperSettings subtype
 * identified by one constant that serves as type name, object id and lookup key. A static default,
 * built once through the category builder, pairs a catch-all setting with one setting for each of
 * 22 categories. getDefaultObject hands out a deep copy of that default on every call, so the
 * shared instance itself is never exposed. Stored instances are read through the static get,
 * parcels are unpacked through the shared MessagePayload path, and the two flag methods return
 * constants that do not depend on the instance.
 */
package com.galteria.data.object.assistant;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.new_notifications.StreamItem;

import java.util.Arrays;
import org.apache.commons.lang3.SerializationUtils;

/**
 * Declares no fields of its own; the default setting, the settings map and the version it carries
 * are inherited state that the builder fills in through inherited setters.
 */
public class CategoryDisplayMapperSettings extends DisplayMapperSettings {
    /**
     * The same string is passed to the inherited lookup in get and returned by both getObjectId
     * and typeName, so all three stay in step.
     */
    public static final String TYPE_NAME = "notification-display-mapper-settings-categories";
    /**
     * Java serialization, including the clone in getDefaultObject, checks this value; changing it
     * makes previously serialized instances fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 4124146170612126526L;
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        @Override
        public MessagePayload createFromParcel(Parcel parcel) {
            // No class is chosen here; the object returned is whatever the shared unpacking
            // produces from the parcel.
            return MessagePayload.unpackParcel(parcel);
        }

        @Override
        public MessagePayload[] newArray(int i) {
            // The array is of this class, so only this type can be stored in it without
            // ArrayStoreException.
            return new CategoryDisplayMapperSettings[i];
        }
    };
    /**
     * Built once at class initialization and only ever reached through the clone in
     * getDefaultObject. Only the default setting, tagged OTHER, sets text field lists, two names
     * for each top list and one for each bottom list, plus stream type EARLIER; those
     * Arrays.asList lists are fixed-size. Each of the 22 category settings sets display type
     * LAUNCH_DETAIL; INCOMING_CALL alone vibrates REPEAT while the rest vibrate ONCE, and only
     * SCHEDULE, CALENDAR and ALARM set stream type LATER. Category settings leave their remaining
     * fields unset.
     */
    private static final DisplayMapperSettings DEFAULT_OBJECT = CategoryDisplayMapperSettingsBuilder.aNotificationDisplayMapperSettingsCategories()
            .setVersionNumber(0)
            .setDefaultSetting(DisplayMapperSettingBuilder.aNotificationDisplayMapperSetting()
                    .setCategory(NotificationFilters.Category.OTHER)
                    .setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL)
                    .setVibrationType(StreamItem.VibrationType.ONCE)
                    .setStreamType(StreamItem.StreamType.EARLIER)
                    .setOverviewTopTextFields(Arrays.asList("TitleBig", "Title"))
                    .setOverviewBottomTextFields(Arrays.asList("Text"))
                    .setDetailTopTextFields(Arrays.asList("TitleBig", "Title"))
                    .setDetailBottomTextFields(Arrays.asList("Text"))
                    .build())
            .addSetting(
                    DisplayMapperSettingBuilder.aNotificationDisplayMapperSetting()
                            .setCategory(NotificationFilters.Category.INCOMING_CALL)
                            .setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL)
                            .setVibrationType(StreamItem.VibrationType.REPEAT)
                            .build()
            )
            .addSetting(
                    DisplayMapperSettingBuilder.aNotificationDisplayMapperSetting()
                            .setCategory(NotificationFilters.Category.MISSED_CALL)
                            .setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL)
                            .setVibrationType(StreamItem.VibrationType.ONCE)
                            .build())
            .addSetting(
                    DisplayMapperSettingBuilder.aNotificationDisplayMapperSetting()
                            .setCategory(NotificationFilters.Category.VOICEMAIL)
                            .setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL)
                            .setVibrationType(StreamItem.VibrationType.ONCE)
                            .build())
            .addSetting(
                    DisplayMapperSettingBuilder.aNotificationDisplayMapperSetting()
                            .setCategory(NotificationFilters.Category.SOCIAL)
                            .setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL)
                            .setVibrationType(StreamItem.VibrationType.ONCE)
                            .build())
            .addSetting(
                    DisplayMapperSettingBuilder.aNotificationDisplayMapperSetting()
                            .setCategory(NotificationFilters.Category.SCHEDULE)
                            .setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL)
                            .setVibrationType(StreamItem.VibrationType.ONCE)
                            .setStreamType(StreamItem.StreamType.LATER)
                            .build())
            .addSetting(
                    DisplayMapperSettingBuilder.aNotificationDisplayMapperSetting()
                            .setCategory(NotificationFilters.Category.EMAIL)
                            .setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL)
                            .setVibrationType(StreamItem.VibrationType.ONCE)
                            .build())
            .addSetting(
                    DisplayMapperSettingBuilder.aNotificationDisplayMapperSetting()
                            .setCategory(NotificationFilters.Category.NEWS)
                            .setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL)
                            .setVibrationType(StreamItem.VibrationType.ONCE)
                            .build())
            .addSetting(
                    DisplayMapperSettingBuilder.aNotificationDisplayMapperSetting()
                            .setCategory(NotificationFilters.Category.HEALTH_FITNESS)
                            .setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL)
                            .setVibrationType(StreamItem.VibrationType.ONCE)
                            .build())
            .addSetting(
                    DisplayMapperSettingBuilder.aNotificationDisplayMapperSetting()
                            .setCategory(NotificationFilters.Category.BUSINESS_FINANCE)
                            .setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL)
                            .setVibrationType(StreamItem.VibrationType.ONCE)
                            .build())
            .addSetting(
                    DisplayMapperSettingBuilder.aNotificationDisplayMapperSetting()
                            .setCategory(NotificationFilters.Category.LOCATION)
                            .setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL)
                            .setVibrationType(StreamItem.VibrationType.ONCE)
                            .build())
            .addSetting(
                    DisplayMapperSettingBuilder.aNotificationDisplayMapperSetting()
                            .setCategory(NotificationFilters.Category.ENTERTAINMENT)
                            .setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL)
                            .setVibrationType(StreamItem.VibrationType.ONCE)
                            .build())
            .addSetting(
                    DisplayMapperSettingBuilder.aNotificationDisplayMapperSetting()
                            .setCategory(NotificationFilters.Category.MESSAGING)
                            .setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL)
                            .setVibrationType(StreamItem.VibrationType.ONCE)
                            .build())
            .addSetting(
                    DisplayMapperSettingBuilder.aNotificationDisplayMapperSetting()
                            .setCategory(NotificationFilters.Category.ALL)
                            .setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL)
                            .setVibrationType(StreamItem.VibrationType.ONCE)
                            .build())
            .addSetting(
                    DisplayMapperSettingBuilder.aNotificationDisplayMapperSetting()
                            .setCategory(NotificationFilters.Category.NONE)
                            .setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL)
                            .setVibrationType(StreamItem.VibrationType.ONCE)
                            .build())
            .addSetting(
                    DisplayMapperSettingBuilder.aNotificationDisplayMapperSetting()
                            .setCategory(NotificationFilters.Category.LATER)
                            .setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL)
                            .setVibrationType(StreamItem.VibrationType.ONCE)
                            .build())
            .addSetting(
                    DisplayMapperSettingBuilder.aNotificationDisplayMapperSetting()
                            .setCategory(NotificationFilters.Category.OLIO_ASSIST)
                            .setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL)
                            .setVibrationType(StreamItem.VibrationType.ONCE)
                            .build())
            .addSetting(
                    DisplayMapperSettingBuilder.aNotificationDisplayMapperSetting()
                            .setCategory(NotificationFilters.Category.CALENDAR)
                            .setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL)
                            .setVibrationType(StreamItem.VibrationType.ONCE)
                            .setStreamType(StreamItem.StreamType.LATER)
                            .build())
            .addSetting(
                    DisplayMapperSettingBuilder.aNotificationDisplayMapperSetting()
                            .setCategory(NotificationFilters.Category.WEATHER)
                            .setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL)
                            .setVibrationType(StreamItem.VibrationType.ONCE)
                            .build())
            .addSetting(
                    DisplayMapperSettingBuilder.aNotificationDisplayMapperSetting()
                            .setCategory(NotificationFilters.Category.TIMER)
                            .setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL)
                            .setVibrationType(StreamItem.VibrationType.ONCE)
                            .build())
            .addSetting(
                    DisplayMapperSettingBuilder.aNotificationDisplayMapperSetting()
                            .setCategory(NotificationFilters.Category.ALARM)
                            .setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL)
                            .setVibrationType(StreamItem.VibrationType.ONCE)
                            .setStreamType(StreamItem.StreamType.LATER)
                            .build())
            .addSetting(
                    DisplayMapperSettingBuilder.aNotificationDisplayMapperSetting()
                            .setCategory(NotificationFilters.Category.STOPWATCH)
                            .setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL)
                            .setVibrationType(StreamItem.VibrationType.ONCE)
                            .build())
            .addSetting(
                    DisplayMapperSettingBuilder.aNotificationDisplayMapperSetting()
                            .setCategory(NotificationFilters.Category.REMINDER)
                            .setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL)
                            .setVibrationType(StreamItem.VibrationType.ONCE)
                            .build())
            .build();

    /**
     * Returns the record stored under TYPE_NAME cast to the base settings type; the cast throws
     * ClassCastException only if that record is not a DisplayMapperSettings, and a null result
     * passes through unchanged.
     */
    public static DisplayMapperSettings get(ContentResolver contentResolver) {
        return (DisplayMapperSettings) get(TYPE_NAME, contentResolver);
    }

    /**
     * Returns the type name rather than a per-instance id, so every instance of this class shares
     * one object id.
     */
    @Override
    public String getObjectId() {
        return TYPE_NAME;
    }

    @Override
    public String typeName() {
        return TYPE_NAME;
    }

    @Override
    public DisplayMapperSettings getDefaultObject() {
        // The serialize and deserialize round trip copies every object reachable from the default,
        // so callers may change the copy's contents without touching DEFAULT_OBJECT; this needs
        // each of those objects, DisplayMapperSetting included, to be Serializable.
        return SerializationUtils.clone(DEFAULT_OBJECT);
    }

    @Override
    public int getEndPointsFlags() {
        // Fixed for the class and equal to DefaultPackagesToIgnore's value, whereas
        // CategoriesToIgnore returns a different one.
        return 1;
    }

    @Override
    public int getSourcePointsFlags() {
        // Also a class-wide constant, matching DefaultPackagesToIgnore and differing from
        // CategoriesToIgnore.
        return 4;
    }
}
