/*
 * Holds one display mapping entry: an application name, a category, display, vibration and stream
 * types, and four lists of text field names. It is a plain Serializable value with getters and
 * setters, no initial values and no validation, and its equals and hashCode cover all nine fields,
 * so two settings match only when every field matches.
 */
package com.galteria.data.object.assistant;

import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.new_notifications.StreamItem;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Being Serializable lets these settings be written out inside settings records and deep-copied by
 * SerializationUtils.clone; every field's runtime type must stay serializable for that to keep
 * working.
 */
@SuppressWarnings("unused")
public class DisplayMapperSetting implements Serializable {
    /**
     * Serialization checks this value; changing it makes previously serialized settings fail to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 234656430984L;

    /**
     * Every field starts as null and no setter checks its argument, so readers must handle null
     * for any of them.
     */
    private String applicationName;
    private NotificationFilters.Category category;
    private StreamItem.DisplayType displayType;
    private StreamItem.VibrationType vibrationType;
    private StreamItem.StreamType streamType;
    /**
     * The four lists are stored by reference; a caller that changes a list after setting it also
     * changes this object's equality and hash code.
     */
    private List<String> overviewTopTextFields;
    private List<String> overviewBottomTextFields;
    private List<String> detailTopTextFields;
    private List<String> detailBottomTextFields;

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public NotificationFilters.Category getCategory() {
        return category;
    }

    public void setCategory(NotificationFilters.Category category) {
        this.category = category;
    }

    public StreamItem.DisplayType getDisplayType() {
        return displayType;
    }

    public void setDisplayType(StreamItem.DisplayType displayType) {
        this.displayType = displayType;
    }

    public StreamItem.VibrationType getVibrationType() {
        return vibrationType;
    }

    public void setVibrationType(StreamItem.VibrationType vibrationType) {
        this.vibrationType = vibrationType;
    }

    public StreamItem.StreamType getStreamType() {
        return streamType;
    }

    public void setStreamType(StreamItem.StreamType streamType) {
        this.streamType = streamType;
    }

    public List<String> getOverviewTopTextFields() {
        return overviewTopTextFields;
    }

    public void setOverviewTopTextFields(List<String> overviewTopTextFields) {
        this.overviewTopTextFields = overviewTopTextFields;
    }

    public List<String> getOverviewBottomTextFields() {
        return overviewBottomTextFields;
    }

    public void setOverviewBottomTextFields(List<String> overviewBottomTextFields) {
        this.overviewBottomTextFields = overviewBottomTextFields;
    }

    public List<String> getDetailTopTextFields() {
        return detailTopTextFields;
    }

    public void setDetailTopTextFields(List<String> detailTopTextFields) {
        this.detailTopTextFields = detailTopTextFields;
    }

    public List<String> getDetailBottomTextFields() {
        return detailBottomTextFields;
    }

    public void setDetailBottomTextFields(List<String> detailBottomTextFields) {
        this.detailBottomTextFields = detailBottomTextFields;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        // Comparing exact classes keeps a subclass instance from ever equaling a plain
        // DisplayMapperSetting.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        DisplayMapperSetting that = (DisplayMapperSetting) object;

        // EqualsBuilder treats two null fields as equal and compares lists with List.equals, so a
        // list of Title then Text differs from Text then Title.
        return new EqualsBuilder()
                .append(applicationName, that.applicationName)
                .append(category, that.category)
                .append(displayType, that.displayType)
                .append(vibrationType, that.vibrationType)
                .append(streamType, that.streamType)
                .append(overviewTopTextFields, that.overviewTopTextFields)
                .append(overviewBottomTextFields, that.overviewBottomTextFields)
                .append(detailTopTextFields, that.detailTopTextFields)
                .append(detailBottomTextFields, that.detailBottomTextFields)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields in the same order as equals, keeping equal objects at equal
        // hashes; a setting with every field null hashes to 17 multiplied by 37 nine times, with
        // int overflow.
        return new HashCodeBuilder(17, 37)
                .append(applicationName)
                .append(category)
                .append(displayType)
                .append(vibrationType)
                .append(streamType)
                .append(overviewTopTextFields)
                .append(overviewBottomTextFields)
                .append(detailTopTextFields)
                .append(detailBottomTextFields)
                .toHashCode();
    }
}
