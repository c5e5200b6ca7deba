/*
 * Holds a user's named activity times as a single stored record identified by TYPE_NAME, indexed
 * by a normalized name key. Entries are added, looked up and removed through the name each
 * ActivityTime carries. generateKey trims and lower-cases that name, so names differing only in
 * surrounding spaces or letter case collide. get(ContentResolver) loads the stored record or falls
 * back to an empty instance that is not saved. Equality and hash combine the superclass state with
 * the map.
 */
package com.galteria.data.object.user;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.SerializedUserRecordMessagePayload;
import com.galteria.olios.model.record.SerializedRecord;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ActivityTimes extends SerializedUserRecordMessagePayload {

    public final static String TYPE_NAME = "activity-times";

    private final static long serialVersionUID = -7331012412322421309L;

    /**
     * Parcel restoration goes through MessagePayload.unpackParcel rather than a constructor of
     * this class; newArray supplies an array typed as ActivityTimes.
     */
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        public MessagePayload createFromParcel(Parcel pc) {
            return MessagePayload.unpackParcel(pc);
        }

        public MessagePayload[] newArray(int size) {
            return new ActivityTimes[size];
        }
    };

    /**
     * Keyed by generateKey(name). The field is final, so the map instance is never replaced and
     * only its contents change.
     */
    private final Map<String, ActivityTime> activityTimes = new HashMap<String, ActivityTime>();

    @Override
    public String typeName() {
        return TYPE_NAME;
    }

    /**
     * Read-only view backed by the live map: later add or remove calls show through it, but
     * writing through it throws UnsupportedOperationException.
     */
    public Map<String, ActivityTime> getActivityTimes() {
        return Collections.unmodifiableMap(activityTimes);
    }

    /**
     * A null name throws NullPointerException from trim(); for example, "  Gym " and "GYM" both
     * become "gym".
     */
    private String generateKey(String name) {
        return name.trim().toLowerCase();
    }

    public ActivityTime getActivityTime(String name) {
        String key = generateKey(name);
        return activityTimes.get(key);
    }

    /**
     * put replaces any entry with the same key, so adding "Work" after "work " keeps only the
     * newer ActivityTime.
     */
    public void addActivityTime(ActivityTime activityTime) {
        activityTimes.put(generateKey(activityTime.getName()), activityTime);
    }

    /**
     * Removes by name key, not by identity: any stored entry whose name normalizes the same is
     * dropped, even if it is a different object.
     */
    public void removeActivityTime(ActivityTime activityTime) {
        activityTimes.remove(generateKey(activityTime.getName()));
    }

    /**
     * The empty fallback is not saved here; a missing record stays missing until the caller saves.
     */
    public static ActivityTimes get(ContentResolver contentResolver) {
        ActivityTimes settings = (ActivityTimes) SerializedUserRecordMessagePayload.get(TYPE_NAME, contentResolver);
        if (settings == null) {
            settings = new ActivityTimes();
        }
        return settings;
    }

    @Override
    public String getObjectId() {
        return TYPE_NAME;
    }

    @Override
    public SerializedRecord.SerializedRecordObject getDefaultObject() {
        return new ActivityTimes();
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            ActivityTimes that = (ActivityTimes) o;
            // Map equality ignores insertion order but needs the same keys with values equal under
            // ActivityTime's own equals.
            result = new EqualsBuilder()
                    .appendSuper(super.equals(o))
                    .append(activityTimes, that.activityTimes)
                    .isEquals();
        }
        return result;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(activityTimes)
                .toHashCode();
    }

    @Override
    public int getEndPointsFlags() {
        return 5;
    }

    @Override
    public int getSourcePointsFlags() {
        return 2;
    }
}
