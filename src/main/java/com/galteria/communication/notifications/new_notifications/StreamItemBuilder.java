/*
 * Wraps one StreamItem created in the constructor and forwards each setter to it, returning itself
 * so calls can be chained. build hands back that same instance without copying it, so builder
 * calls made after build still change the returned item, and every build call returns the same
 * object. setSilenced and setUrgent are presets that set display type, vibration and urgency
 * together; whichever preset or setter runs last wins.
 */
package com.galteria.communication.notifications.new_notifications;

import com.galteria.communication.messages.Message;
import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.util.ALog;

import java.util.Date;
import java.util.List;

public class StreamItemBuilder {
    /**
     * Starts with StreamItem's defaults, including a random UUID id and the construction time as
     * creation date.
     */
    private StreamItem mStreamItem;

    public StreamItemBuilder() {
        mStreamItem = new StreamItem();
    }

    public StreamItemBuilder setOverviewTopText(String overviewTopText) {
        mStreamItem.setOverviewTopText(overviewTopText);
        return this;
    }

    public StreamItemBuilder setOverviewBottomText(String overviewBottomText) {
        mStreamItem.setOverviewBottomText(overviewBottomText);
        return this;
    }

    public StreamItemBuilder setDetailTitle(String detailTitle) {
        mStreamItem.setDetailTitle(detailTitle);
        return this;
    }

    public StreamItemBuilder setDetailText(String detailText) {
        mStreamItem.setDetailText(detailText);
        return this;
    }

    @Deprecated
    public StreamItemBuilder setTag(String tag) {
        mStreamItem.setTag(tag);
        return this;
    }

    @Deprecated
    public StreamItemBuilder setAndroidNotificationId(int androidNotificationId) {
        mStreamItem.setAndroidNotificationId(androidNotificationId);
        return this;
    }

    public StreamItemBuilder setActions(List<Message> actions) {
        mStreamItem.setActions(actions);
        return this;
    }

    /**
     * If setActions supplied a list earlier, the message is appended to that caller-owned list.
     */
    public StreamItemBuilder addActionToActionList(Message aMessage) {
        mStreamItem.addActionToActionList(aMessage);
        return this;
    }

    public StreamItemBuilder setDefaultActionIndex(int defaultActionIndex) {
        mStreamItem.setDefaultActionIndex(defaultActionIndex);
        return this;
    }

    public StreamItemBuilder setDismissAction(Message dismissAction) {
        mStreamItem.setDismissAction(dismissAction);
        return this;
    }

    public StreamItemBuilder setUrgency(StreamItem.Urgency urgency) {
        mStreamItem.setUrgency(urgency);
        return this;
    }

    public StreamItemBuilder setVibrationType(StreamItem.VibrationType vibrationType) {
        mStreamItem.setVibrationType(vibrationType);
        return this;
    }

    public StreamItemBuilder setPriority(int priority) {
        mStreamItem.setPriority(priority);
        return this;
    }

    public StreamItemBuilder setDisplayType(StreamItem.DisplayType displayType) {
        mStreamItem.setDisplayType(displayType);
        return this;
    }

    /**
     * The builder's package name maps onto StreamItem's package field.
     */
    public StreamItemBuilder setPackageName(String packageName) {
        mStreamItem.setPackage(packageName);
        return this;
    }

    public StreamItemBuilder setNotificationId(String notificationId) {
        mStreamItem.setNotificationId(notificationId);
        return this;
    }

    public StreamItemBuilder setDateCreated(Date dateCreated) {
        mStreamItem.setDateCreated(dateCreated);
        return this;
    }

    public StreamItemBuilder setNotificationCategory(NotificationFilters.Category aCategory) {
        mStreamItem.setNotificationCategory(aCategory);
        return this;
    }

    public StreamItemBuilder setStreamType(StreamItem.StreamType streamType) {
        mStreamItem.setStreamType(streamType);
        return this;
    }

    public StreamItemBuilder setExpiresAfter(Long expireAfter) {
        mStreamItem.setExpiresAfter(expireAfter);
        return this;
    }

    /**
     * Calling setUrgent or the single setters afterwards overrides these three values, because
     * each setter simply overwrites the field.
     */
    public StreamItemBuilder setSilenced() {
        ALog.d("StreamItemBuilder: setSilenced");

        return setDisplayType(StreamItem.DisplayType.LAUNCH_NONE)
                .setVibrationType(StreamItem.VibrationType.NONE)
                .setUrgency(StreamItem.Urgency.NotUrgent);

    }

    /**
     * LAUNCH_DETAIL and ONCE are also StreamItem's defaults, so on a fresh builder only the
     * urgency actually changes.
     */
    public StreamItemBuilder setUrgent() {
        return setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL)
                .setVibrationType(StreamItem.VibrationType.ONCE)
                .setUrgency(StreamItem.Urgency.Urgent);
    }

    /**
     * Returns the wrapped item itself rather than a copy.
     */
    public StreamItem build() {
        return mStreamItem;
    }

    @Override
    public String toString() {
        return mStreamItem.toString();
    }
}
