/*
 * Builds DisplayMapperSetting objects through a fluent chain. A static factory makes an empty
 * builder, and each setter stores one value and returns the same builder. build then copies all
 * nine stored values onto a fresh DisplayMapperSetting. but() starts a second builder from the
 * current values, so variants can be derived without changing this one. Nothing is validated, and
 * any value never set is passed on as null.
 */
package com.galteria.data.object.assistant;

import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.new_notifications.StreamItem;

import java.util.List;

public class DisplayMapperSettingBuilder {
    private String applicationName;
    private NotificationFilters.Category category;
    private StreamItem.DisplayType displayType;
    private StreamItem.VibrationType vibrationType;
    private StreamItem.StreamType streamType;
    /**
     * The four text-field lists are held by reference, not copied. Changing a list after handing
     * it to a setter changes what later build calls pass on.
     */
    private List<String> overviewTopTextFields;
    private List<String> overviewBottomTextFields;
    private List<String> detailTopTextFields;
    private List<String> detailBottomTextFields;

    /**
     * Private, so every instance comes from aNotificationDisplayMapperSetting, which but() also
     * uses.
     */
    private DisplayMapperSettingBuilder() {
    }

    public static DisplayMapperSettingBuilder aNotificationDisplayMapperSetting() {
        return new DisplayMapperSettingBuilder();
    }

    public DisplayMapperSettingBuilder setApplicationName(String applicationName) {
        this.applicationName = applicationName;
        return this;
    }

    public DisplayMapperSettingBuilder setCategory(NotificationFilters.Category category) {
        this.category = category;
        return this;
    }

    public DisplayMapperSettingBuilder setDisplayType(StreamItem.DisplayType displayType) {
        this.displayType = displayType;
        return this;
    }

    public DisplayMapperSettingBuilder setVibrationType(StreamItem.VibrationType vibrationType) {
        this.vibrationType = vibrationType;
        return this;
    }

    public DisplayMapperSettingBuilder setStreamType(StreamItem.StreamType streamType) {
        this.streamType = streamType;
        return this;
    }

    public DisplayMapperSettingBuilder setOverviewTopTextFields(List<String> overviewTopTextFields) {
        this.overviewTopTextFields = overviewTopTextFields;
        return this;
    }

    public DisplayMapperSettingBuilder setOverviewBottomTextFields(List<String> overviewBottomTextFields) {
        this.overviewBottomTextFields = overviewBottomTextFields;
        return this;
    }

    public DisplayMapperSettingBuilder setDetailTopTextFields(List<String> detailTopTextFields) {
        this.detailTopTextFields = detailTopTextFields;
        return this;
    }

    public DisplayMapperSettingBuilder setDetailBottomTextFields(List<String> detailBottomTextFields) {
        this.detailBottomTextFields = detailBottomTextFields;
        return this;
    }

    /**
     * Returns a new builder holding the same nine values. Calling a setter on the copy leaves this
     * builder untouched. The lists themselves are shared, so mutating one list shows up in both
     * builders.
     */
    public DisplayMapperSettingBuilder but() {
        return aNotificationDisplayMapperSetting().setApplicationName(applicationName).setCategory(category).setDisplayType(displayType).setVibrationType(vibrationType).setStreamType(streamType).setOverviewTopTextFields(overviewTopTextFields).setOverviewBottomTextFields(overviewBottomTextFields).setDetailTopTextFields(detailTopTextFields).setDetailBottomTextFields(detailBottomTextFields);
    }

    /**
     * Each call creates a new DisplayMapperSetting, so one builder can produce several objects.
     * Fields that were never set reach the result as null.
     */
    public DisplayMapperSetting build() {
        DisplayMapperSetting notificationDisplayMapperSetting = new DisplayMapperSetting();
        notificationDisplayMapperSetting.setApplicationName(applicationName);
        notificationDisplayMapperSetting.setCategory(category);
        notificationDisplayMapperSetting.setDisplayType(displayType);
        notificationDisplayMapperSetting.setVibrationType(vibrationType);
        notificationDisplayMapperSetting.setStreamType(streamType);
        notificationDisplayMapperSetting.setOverviewTopTextFields(overviewTopTextFields);
        notificationDisplayMapperSetting.setOverviewBottomTextFields(overviewBottomTextFields);
        notificationDisplayMapperSetting.setDetailTopTextFields(detailTopTextFields);
        notificationDisplayMapperSetting.setDetailBottomTextFields(detailBottomTextFields);
        return notificationDisplayMapperSetting;
    }
}
