/*
 * Stores the watch face mode, analog or digital, as a versioned serialized record payload that can
 * be parcelled, compared by value and read by type name through a content resolver.
 * getDefaultObject() supplies an analog face at version 0, built through WatchUiBuilder. The
 * nested enum converts modes to and from the upper-case strings held in the MODE_ constants.
 */
package com.galteria.data.object.unit.ui;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.SerializedUserRecordMessagePayload;
import com.galteria.olios.model.record.SerializedRecord;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class WatchUi
        extends SerializedUserRecordMessagePayload
{
    public static final String TYPE_NAME = "watch-ui";
    public static final String MODE_ANALOG = "ANALOG";
    public static final String MODE_DIGITAL = "DIGITAL";

    /**
     * Changing this breaks deserialization of forms written under the current value.
     */
    private static final long serialVersionUID = 1145344392490351902L;

    private WatchFaceMode watchFaceMode;

    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>()
    {
        @Override
        public MessagePayload createFromParcel(Parcel pc)
        {
            return MessagePayload.unpackParcel(pc);
        }

        @Override
        public MessagePayload[] newArray(int size)
        {
            return new WatchUi[size];
        }
    };

    @Override
    public String typeName()
    {
        return TYPE_NAME;
    }

    public WatchFaceMode getWatchFaceMode()
    {
        return watchFaceMode;
    }

    public void setWatchFaceMode(WatchFaceMode watchFaceMode)
    {
        this.watchFaceMode = watchFaceMode;
    }

    /**
     * Unlike TimeSkew.get and TimeZones.get, no default is substituted here: if the lookup yields
     * null, null is returned.
     */
    public static WatchUi get(ContentResolver contentResolver)
    {
        return (WatchUi)get(TYPE_NAME, contentResolver);
    }

    public static Uri uriForWatchUi(ContentResolver contentResolver)
    {
        // uriForRecords is an instance method, so a throwaway WatchUi is created only to obtain
        // the URI.
        return new WatchUi().uriForRecords(contentResolver);
    }

    @Override
    public String getObjectId()
    {
        return TYPE_NAME;
    }

    @Override
    public SerializedRecord.SerializedRecordObject getDefaultObject()
    {
        return WatchUiBuilder.aWatchUi().setWatchFaceMode(WatchFaceMode.ANALOG).setVersionNumber(0).build();
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        WatchUi watchUi = (WatchUi)o;

        return new EqualsBuilder().appendSuper(super.equals(o)).append(watchFaceMode, watchUi.watchFaceMode).isEquals();
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder(17, 37).appendSuper(super.hashCode()).append(watchFaceMode).toHashCode();
    }

    @Override
    public String toString()
    {
        return "WatchUi{" +
                "watchFaceMode=" + watchFaceMode +
                "version=" + getVersionNumber() +
                "}";
    }

    @Override
    public int getEndPointsFlags()
    {
        return 7;
    }

    @Override
    public int getSourcePointsFlags()
    {
        return 3;
    }

    public enum WatchFaceMode
    {
        ANALOG,
        DIGITAL;

        @Override
        public String toString()
        {
            // Each constant maps to the MODE_ string equal to its own name, so
            // fromString(DIGITAL.toString()) gives back DIGITAL.
            String description = "";
            switch(this)
            {
            case ANALOG:
                description = MODE_ANALOG;
                break;
            case DIGITAL:
                description = MODE_DIGITAL;
                break;
            }

            return description;
        }

        /**
         * Falls back to ANALOG for null or any unrecognised text. For example, "digital" is
         * upper-cased to "DIGITAL" and yields DIGITAL, while "round" makes valueOf throw and
         * yields ANALOG.
         */
        public WatchFaceMode fromString(String mode)
        {
            WatchFaceMode type;
            if(mode == null)
            {
                type = ANALOG;
            }
            else
            {
                try
                {
                    // Locale.ROOT keeps upper-casing independent of the device language, so
                    // mappings such as the Turkish dotless i cannot change the text being matched.
                    type = Enum.valueOf(WatchFaceMode.class, mode.toUpperCase(java.util.Locale.ROOT));
                }
                catch(IllegalArgumentException e)
                {
                    type = ANALOG;
                }
            }

            return type;
        }
    }
}
