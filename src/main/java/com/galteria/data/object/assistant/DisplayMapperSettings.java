/*
 * Holds one default DisplayMapperSetting plus a string-keyed map of further settings, as an
 * abstract payload on top of SerializedUserRecordMessagePayload. Two instances are equal only if
 * they have the same runtime class, the superclass comparison agrees, and both fields agree.
 * hashCode folds in the same parts.
 */
package com.galteria.data.object.assistant;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.SerializedUserRecordMessagePayload;

import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public abstract class DisplayMapperSettings extends SerializedUserRecordMessagePayload {
    /**
     * Reading from a Parcel is delegated to MessagePayload.unpackParcel. newArray returns a
     * DisplayMapperSettings array, which Java allows even though the class is abstract.
     */
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        public MessagePayload createFromParcel(Parcel parcel) {
            return MessagePayload.unpackParcel(parcel);
        }

        public MessagePayload[] newArray(int size) {
            return new DisplayMapperSettings[size];
        }
    };
    private DisplayMapperSetting defaultSetting;
    private Map<String, DisplayMapperSetting> settingsMap;

    public DisplayMapperSetting getDefaultSetting() {
        return defaultSetting;
    }

    public void setDefaultSetting(DisplayMapperSetting defaultSetting) {
        this.defaultSetting = defaultSetting;
    }

    public Map<String, DisplayMapperSetting> getSettingsMap() {
        return settingsMap;
    }

    public void setSettingsMap(Map<String, DisplayMapperSetting> settingsMap) {
        this.settingsMap = settingsMap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so two different subclasses never compare equal
        // even with matching fields, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        DisplayMapperSettings that = (DisplayMapperSettings) o;

        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(defaultSetting, that.defaultSetting)
                .append(settingsMap, that.settingsMap)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires both numbers to be odd and rejects even ones with
        // IllegalArgumentException.
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(defaultSetting)
                .append(settingsMap)
                .toHashCode();
    }
}
