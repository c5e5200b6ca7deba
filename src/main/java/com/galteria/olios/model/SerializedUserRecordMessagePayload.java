/*
 * Base for per-user payloads stored as serialized records keyed by object id alone, with a null
 * unit id passed on every SerializedRecord call. Reads through get fall back to a built-in default
 * object when nothing is stored, chosen by a fixed table of object id strings. Incoming sync
 * copies pass through applyObjectSync, which saves only newer versions, while save, delete and
 * uriForRecords handle local changes. Subclasses provide typeName and getDefaultObject.
 */
package com.galteria.olios.model;

import android.content.ContentResolver;
import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.data.object.assistant.AndroidGroupNotificationsToDelete;
import com.galteria.data.object.assistant.AndroidGroupNotificationsToIgnore;
import com.galteria.data.object.assistant.ApplicationDisplayMapperSettings;
import com.galteria.data.object.assistant.AvailableCategories;
import com.galteria.data.object.assistant.CategoriesToIgnore;
import com.galteria.data.object.assistant.CategoryDisplayMapperSettings;
import com.galteria.data.object.assistant.DefaultPackagesToIgnore;
import com.galteria.data.object.assistant.UserSpecifiedPackagesToIgnore;
import com.galteria.data.object.unit.ui.TimeSkew;
import com.galteria.data.object.unit.ui.TimeZones;
import com.galteria.data.object.unit.ui.WatchUi;
import com.galteria.data.object.unit.ui.complication.ComplicationsSettings;
import com.galteria.data.object.user.ActivityTimes;
import com.galteria.data.object.user.CalendarSettings;
import com.galteria.data.object.user.ContactDisplaySettings;
import com.galteria.data.object.user.FavoriteContacts;
import com.galteria.data.object.user.InstalledApps;
import com.galteria.data.object.user.Locations;
import com.galteria.data.object.user.TransportationSettings;
import com.galteria.olios.model.record.SerializedRecord;
import com.galteria.state.DoNotDisturb;
import com.galteria.util.ALog;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public abstract class SerializedUserRecordMessagePayload extends MessagePayload implements Serializable, SerializedRecord.SerializedRecordObject, SyncableMessageMonitor.SyncableMessage {

    private static final long serialVersionUID = 1907393025798083182L;
    @JsonIgnore
    private Long dateCreated;
    @JsonIgnore
    private Long dateModified;
    
    /**
     * Starts at 0, so a record that never set a version loses to any incoming copy with version 1
     * or more in applyObjectSync.
     */
    private long versionNumber = 0;

    @Override
    public long getVersionNumber() {
        return this.versionNumber;
    }

    @Override
    public void setVersionNumber(final long versionNumber) {
        this.versionNumber = versionNumber;
    }

    @JsonIgnore
    public Long getDateCreated() {
        return this.dateCreated;
    }

    @Override
    @JsonIgnore
    public void setDateCreated(final Long dateCreated) {
        this.dateCreated = dateCreated;
    }

    @JsonIgnore
    public Long getDateModified() {
        return this.dateModified;
    }

    @Override
    @JsonIgnore
    public void setDateModified(final Long dateModified) {
        this.dateModified = dateModified;
    }

    /**
     * Maps a record id to a default value by building a throwaway instance of the matching class
     * and asking it for its default object. The result is only returned and is not saved to the
     * store.
     */
    @SuppressWarnings("unchecked")
    private static <U> U getDefault(final String id) {
        try {
            switch (id) {
                case "available-categories":
                    return (U) new AvailableCategories().getDefaultObject();
                case "categories-to-ignore":
                    return (U) new CategoriesToIgnore().getDefaultObject();
                case "default-packages-to-ignore":
                    return (U) new DefaultPackagesToIgnore().getDefaultObject();
                case "notification-display-mapper-settings-packages":
                    return (U) new ApplicationDisplayMapperSettings().getDefaultObject();
                case "notification-display-mapper-settings-categories":
                    return (U) new CategoryDisplayMapperSettings().getDefaultObject();
                case "user-specified-packages-to-ignore":
                    return (U) new UserSpecifiedPackagesToIgnore().getDefaultObject();
                case "time-zones":
                    return (U) new TimeZones().getDefaultObject();
                case "watch-ui":
                    return (U) new WatchUi().getDefaultObject();
	            case "complication-settings":
		            return (U) new ComplicationsSettings().getDefaultObject();
	            case "activity-times":
		            return (U) new ActivityTimes().getDefaultObject();
	            case "calendar-settings":
		            return (U) new CalendarSettings().getDefaultObject();
	            case "contact-display-settings":
		            return (U) new ContactDisplaySettings().getDefaultObject();
	            case "favorite-contacts":
		            return (U) new FavoriteContacts().getDefaultObject();
	            case "installed-apps":
		            return (U) new InstalledApps().getDefaultObject();
	            case "locations":
		            return (U) new Locations().getDefaultObject();
	            case "transportation-settings":
		            return (U) new TransportationSettings().getDefaultObject();
	            case "time-skew":
		            return (U) new TimeSkew().getDefaultObject();
	            case "do-not-disturb":
		            return (U) new DoNotDisturb().getDefaultObject();
                case "android-group-notifications-to-delete":
                    return (U) new AndroidGroupNotificationsToDelete().getDefaultObject();
                case "android-group-notifications-to-ignore":
                    return (U) new AndroidGroupNotificationsToIgnore().getDefaultObject();
                // An id not in the table falls through to return null, so get then returns null
                // for it.
                default:
                    break;
            }
        } catch (ClassCastException e) {
            ALog.e("Error casting class in SerializedUserRecordMessagePayload for getDefault", e);
        }
        return null;
    }

    /**
     * Passes null as the unit id, so only records stored without a unit are listed.
     */
    @SuppressWarnings("unchecked")
    @JsonIgnore
    public static <U> List<U> getByType(final String type, final ContentResolver cv) {
        return (List<U>) SerializedRecord.getByType(type, null, cv);
    }

    /**
     * Never returns null for an id known to getDefault, even when the store is empty. Example:
     * "time-zones" with no stored row yields TimeZones' default object.
     */
    @SuppressWarnings("unchecked")
    @JsonIgnore
    public static <U> U get(final String id, final ContentResolver cv) {
	    ALog.d("SerializedUserRecordMessagePayload.get");
        Object o = SerializedRecord.<SerializedUserRecordMessagePayload> get(id, null, cv);
        if (o == null) {
            return (U) getDefault(id);
        }
        return (U) o;
    }

    @Override
    @JsonIgnore
    public abstract SerializedRecord.SerializedRecordObject getDefaultObject();

    /**
     * Same rules as the unit variant, without a unit id: save when nothing is stored, when version
     * control is off, or when the stored version is strictly lower. Example: stored 5 and incoming
     * 5 is skipped.
     */
    public void applyObjectSync(final ContentResolver cv) {
        SerializedRecord.SerializedRecordObject userObject = SerializedRecord.<SerializedUserRecordMessagePayload> get(getObjectId(),
                null, cv);
        ALog.d("Received object %s with value %s", typeName(), this.toString());

        ALog.d("%s existing object in DB with id=%s", userObject == null ? "Did not find" : "Found",
                getObjectId());
        boolean shouldAlert = true;
        // An equal stored object means the save, if it happens, is made without an alert.
        if (Objects.equals(this, userObject)) {
            shouldAlert = false;
        }
        ALog.d("Params for saving: %s shouldAlert: %b, version: %d", typeName(), shouldAlert,
                getVersionNumber());

        ALog.d("Source point flags: %d for %s", getSourcePointsFlags(), typeName());
        if (userObject == null || !hasVersionNumberControl() || userObject.getVersionNumber() < getVersionNumber()) {
            ALog.d("Saving user object %s", typeName());
            SerializedRecord.save(this, null, 0, cv, shouldAlert);
        }
    }

    /**
     * Skips the write only when an equal record exists; otherwise it saves with 1, where
     * applyObjectSync passes 0.
     */
    @Override
    public void save(final ContentResolver cv) {
        SerializedRecord.SerializedRecordObject userObject = SerializedRecord.<SerializedUserRecordMessagePayload> get(getObjectId(),
                null, cv);
        if (Objects.equals(this, userObject)) {
            return;
        }
        SerializedRecord.save(this, null, 1, cv);
    }

    public void delete(final ContentResolver cv) {
        SerializedRecord.delete(this, null, cv);
    }

    @Override
    public int getSourcePointsFlags() {
        return SyncEndPoint.ALL;
    }

    @Override
    public MessagePayload getMessagePayload() {
        return this;
    }

    @Override
    public int getEndPointsFlags() {
        return SyncEndPoint.ALL;
    }

    @Override
    public abstract String typeName();

    /**
     * If nothing is stored yet, it saves the subclass default object and repeats the lookup with
     * this instance's id. That lookup succeeds only if the default uses the same object id.
     */
    public Uri uriForRecords(final ContentResolver cv) {
	    ALog.d("uriForRecords");
        Uri uri = SerializedRecord.uriForObject(getObjectId(), null, cv);
        if (uri == null) {
	        ALog.d("uri == null");
            getDefaultObject().save(cv);
            uri = SerializedRecord.uriForObject(getObjectId(), null, cv);
        }
        return uri;
    }

    /**
     * Equality is same class, MessagePayload equality and the object id; the unit variant compares
     * unitId instead. hashCode mirrors these parts.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SerializedUserRecordMessagePayload that = (SerializedUserRecordMessagePayload) o;
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(getObjectId(), that.getObjectId())
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(getObjectId())
                .toHashCode();
    }

    public boolean hasVersionNumberControl() {
        return true;
    }
}
