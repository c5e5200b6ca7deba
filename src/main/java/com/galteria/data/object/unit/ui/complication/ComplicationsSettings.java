/*
 * Message payload holding the list of complication settings, stored and looked up under a fixed
 * type name. getCurrentOrDefault reads the stored record through the inherited get and falls back
 * to fromDefaults when that returns null. The defaults are assembled through the two complication
 * builders. Equality adds the list to whatever the superclass compares, and the two flag methods
 * return fixed values.
 */
package com.galteria.data.object.unit.ui.complication;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.SerializedUserRecordMessagePayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ComplicationsSettings extends SerializedUserRecordMessagePayload {
    public static final String TYPE_NAME = "complication-settings";
    /**
     * Parcel unpacking is delegated to MessagePayload.unpackParcel, while newArray creates a
     * ComplicationsSettings array typed as MessagePayload[].
     */
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        public MessagePayload createFromParcel(Parcel parcel) {
            return MessagePayload.unpackParcel(parcel);
        }

        public MessagePayload[] newArray(int size) {
            return new ComplicationsSettings[size];
        }
    };
    private static final long serialVersionUID = -6871792986792126292L;
    ArrayList<ComplicationSettings> complications;

    public String typeName() {
        return TYPE_NAME;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it alter this payload;
     * the field is null until it is set.
     */
    public List<ComplicationSettings> getComplications() {
        return this.complications;
    }

    public void setComplications(ArrayList<ComplicationSettings> complications) {
        this.complications = complications;
    }

    public static ComplicationsSettings getCurrentOrDefault(String unitId, ContentResolver contentResolver) {
        ComplicationsSettings settings = (ComplicationsSettings) get(TYPE_NAME, contentResolver);
        if (settings == null) {
            settings = fromDefaults(unitId);
        }
        return settings;
    }

    public static ComplicationsSettings fromDefaults(String unitId) {
        // Produces six entries, all enabled, with version 0. Arrays.asList yields a fixed-size
        // list that is not a java.util.ArrayList, so it is copied into one to fit
        // setComplications.
        return ComplicationsSettingsBuilder.aComplicationsSettings().setVersionNumber(0).setComplications(new ArrayList<>(Arrays.asList(new ComplicationSettings[]{ComplicationSettingsBuilder.aComplicationSettings().setComplicationId("complication.notifications").setEnabled(true).build(), ComplicationSettingsBuilder.aComplicationSettings().setComplicationId("complication.schedule").setEnabled(true).build(), ComplicationSettingsBuilder.aComplicationSettings().setComplicationId("complication.weather").setEnabled(true).build(), ComplicationSettingsBuilder.aComplicationSettings().setComplicationId("complication.alarm").setEnabled(true).build(), ComplicationSettingsBuilder.aComplicationSettings().setComplicationId("complication.timer").setEnabled(true).build(), ComplicationSettingsBuilder.aComplicationSettings().setComplicationId("complication.stopwatch").setEnabled(true).build()}))).build();
    }

    /**
     * Builds a fresh default object on each call, passing a null unit id.
     */
    public ComplicationsSettings getDefaultObject() {
        return fromDefaults(null);
    }

    public String getObjectId() {
        return TYPE_NAME;
    }

    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o != null) {
            if (getClass() != o.getClass()) {
                result = false;
            } else {
                ComplicationsSettings that = (ComplicationsSettings) o;
                // List equality is order-sensitive and compares entries with
                // ComplicationSettings.equals, so the same settings in a different order do not
                // match.
                result = new EqualsBuilder().appendSuper(super.equals(o)).append(this.complications, that.complications).isEquals();
            }
        } else {
            result = false;
        }
        return result;
    }

    public int hashCode() {
        return new HashCodeBuilder(17, 37).appendSuper(super.hashCode()).append(this.complications).toHashCode();
    }

    public int getEndPointsFlags() {
        return 5;
    }

    public int getSourcePointsFlags() {
        return 2;
    }
}
