/*
 * Base for payloads stored as serialized records keyed by object id plus unit id, read and written
 * through SerializedRecord and a ContentResolver. Copies arriving from sync go through
 * applyObjectSync, which writes only when the incoming version is newer. Local changes go through
 * save, which skips the write when an equal record is already stored. Subclasses supply typeName
 * and getDefaultObject, and uriForRecords uses the default object to create a record on first
 * lookup.
 */
package com.galteria.olios.model;

import android.content.ContentResolver;
import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.record.SerializedRecord;
import com.galteria.util.ALog;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public abstract class SerializedUnitRecordMessagePayload extends MessagePayload implements Serializable,
        SerializedRecord.SerializedRecordObject, SyncableMessageMonitor.SyncableMessage {

    private static final long serialVersionUID = -7133157099485154219L;
    /**
     * Protected so subclasses can read it directly; it is part of equals and hashCode, so the same
     * payload under two units counts as two records.
     */
    protected String unitId;
    private Long dateCreated;
    private Long dateModified;
    private long versionNumber;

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

    @Override
    public long getVersionNumber() {
        return this.versionNumber;
    }

    @Override
    public void setVersionNumber(final long versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getUnitId() {
        return this.unitId;
    }

    public void setUnitId(final String unitId) {
        this.unitId = unitId;
    }

    /**
     * The cast is unchecked: a U that does not match the stored records fails with
     * ClassCastException where the caller uses an element, not here.
     */
    @SuppressWarnings("unchecked")
    @JsonIgnore
    public static <U> List<U> getByType(final String type, final String unitId, final ContentResolver cv) {
        return (List<U>) SerializedRecord.getByType(type, unitId, cv);
    }

    @SuppressWarnings("unchecked")
    @JsonIgnore
    public static <U> U get(final String id, final String unitId, final ContentResolver cv) {
        return (U) SerializedRecord.<SerializedUnitRecordMessagePayload> get(id, unitId, cv);
    }

    @Override
    @JsonIgnore
    public abstract SerializedRecord.SerializedRecordObject getDefaultObject();

    /**
     * Example: stored version 3 and incoming 4 saves; incoming 3 or lower is dropped, since the
     * comparison is strictly less-than. With no stored record, or with hasVersionNumberControl
     * overridden to false, it always saves.
     */
    public void applyObjectSync(final ContentResolver cv) {
        SerializedRecord.SerializedRecordObject userObject = SerializedRecord.<SerializedUnitRecordMessagePayload> get(getObjectId(),
                getUnitId(), cv);
        ALog.d("Received object %s with value %s", typeName(), this.toString());

        ALog.d("%s existing object in DB with id=%s", userObject == null ? "Did not find" : "Found",
                getObjectId());
        boolean shouldAlert = true;
        // Equal to the stored record means nothing visible changed, so any save below is made
        // without an alert.
        if (Objects.equals(this, userObject)) {
            shouldAlert = false;
        }
        ALog.v("Params for saving: %s, shouldAlert: %b, version: %d, unitId: %s",
                typeName(), shouldAlert, getVersionNumber(), getUnitId());

        if (userObject == null || !hasVersionNumberControl() || userObject.getVersionNumber() < getVersionNumber()) {
            ALog.d("Saving user object %s", typeName());
            SerializedRecord.save(this, getUnitId(), 0, cv, shouldAlert);
        }
    }

    /**
     * Local write path with no version check: it returns early only when an equal record is
     * stored, and otherwise saves with 1 instead of applyObjectSync's 0.
     */
    @Override
    public void save(final ContentResolver cv) {
        SerializedRecord.SerializedRecordObject userObject = SerializedRecord.<SerializedUnitRecordMessagePayload> get(getObjectId(),
                this.unitId, cv);
        if (Objects.equals(this, userObject)) {
            ALog.v("Already received object of type: %s, with value: %s don't bother saving", typeName(),
                    this.toString());
            return;
        }
        ALog.v("Save: Params for saving: %s unitId: %s",
                typeName(), getUnitId());
        SerializedRecord.save(this, getUnitId(), 1, cv);
    }

    /**
     * Static because it ignores any instance: it deletes from the shared record table through a
     * URI carrying a unitId query parameter and returns ContentResolver's row count.
     */
    public static int deleteAll(final ContentResolver cv) {
        Uri uriToDelete = SerializedRecord.staticFactory().getRecordInstance().tableUri().buildUpon()
                .appendQueryParameter("unitId", "unitIdNotNull").build();
        return cv.delete(uriToDelete, null, null);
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
     * The second lookup uses this instance's id and unit, so it finds the new record only if the
     * default object saves under the same ones.
     */
    public Uri uriForRecords(final ContentResolver cv) {
        Uri uri = SerializedRecord.uriForObject(getObjectId(), getUnitId(), cv);
        if (uri == null) {
            getDefaultObject().save(cv);
            uri = SerializedRecord.uriForObject(getObjectId(), getUnitId(), cv);
        }
        return uri;
    }

    /**
     * Requires the exact runtime class, then combines the MessagePayload comparison with unitId;
     * hashCode uses the same parts so both stay consistent.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SerializedUnitRecordMessagePayload that = (SerializedUnitRecordMessagePayload) o;
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(getUnitId(), that.getUnitId())
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(getUnitId())
                .toHashCode();
    }

    /**
     * Overriding this to false makes applyObjectSync save every incoming copy regardless of
     * version.
     */
    public boolean hasVersionNumberControl() {
        return true;
    }

    @Override
    public String toString() {
        return "SerializedUnitRecordMessagePayload{" +
                "unitId='" + unitId + '\'' +
                ", versionNumber=" + versionNumber +
                '}';
    }
}
