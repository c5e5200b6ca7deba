/*
 * Records a list of InstalledApp entries as one record under TYPE_NAME. get(ContentResolver)
 * substitutes an empty LinkedList only when no record is stored; unlike CalendarSettings and
 * FavoriteContacts, it leaves a stored record's null list in place and saves nothing. The default
 * object also has a null list, so callers of getApps() must handle null.
 */
package com.galteria.data.object.user;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.data.object.unit.ui.InstalledApp;
import com.galteria.olios.model.SerializedUserRecordMessagePayload;
import com.galteria.olios.model.record.SerializedRecord;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class InstalledApps extends SerializedUserRecordMessagePayload {

    public final static String TYPE_NAME = "installed-apps";

    private final static long serialVersionUID = -8229352419270150564L;

    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        public MessagePayload createFromParcel(Parcel pc) {
            return MessagePayload.unpackParcel(pc);
        }

        public MessagePayload[] newArray(int size) {
            return new InstalledApps[size];
        }
    };

    /**
     * No initializer, so it is null until set.
     */
    private List<InstalledApp> apps;

    @Override
    public String typeName() {
        return TYPE_NAME;
    }

    public List<InstalledApp> getApps() {
        return apps;
    }

    public void setApps(List<InstalledApp> apps) {
        this.apps = apps;
    }

    /**
     * The fallback instance is not saved; it exists only in memory for the caller.
     */
    public static InstalledApps get(ContentResolver contentResolver) {
        InstalledApps apps = (InstalledApps) SerializedUserRecordMessagePayload.get(TYPE_NAME, contentResolver);
        if (apps == null) {
            apps = new InstalledApps();
            apps.setApps(new LinkedList<InstalledApp>());
        }
        return apps;
    }

    @Override
    public String getObjectId() {
        return TYPE_NAME;
    }

    @Override
    public SerializedRecord.SerializedRecordObject getDefaultObject() {
        // Returns an instance whose apps list is null, not empty.
        return new InstalledApps();
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            InstalledApps that = (InstalledApps) o;
            // Compares the apps lists in order, along with the superclass state.
            result = new EqualsBuilder()
                    .appendSuper(super.equals(o))
                    .append(apps, that.apps)
                    .isEquals();
        }
        return result;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(apps)
                .toHashCode();
    }

    @Override
    public int getEndPointsFlags() {
        return 6;
    }

    @Override
    public int getSourcePointsFlags() {
        return 1;
    }
}
