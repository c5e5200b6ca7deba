/*
 * Reports the state of a file transfer. It carries which file, its name, type and version, a
 * numeric progress, a stage from TransferStatusActivity and, when paused, a reason string. It is a
 * MessagePayload with a Parcelable CREATOR and Java serialization, and is usually assembled by
 * TransferStatusBuilder. equals and hashCode both cover every field plus the superclass result.
 */
package com.galteria.communication.messages.files;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TransferStatus extends MessagePayload implements Serializable {

    /**
     * Reason strings for setPausedReason; the field accepts any String, so nothing checks a stored
     * value against these constants.
     */
    public static final String PAUSED_REASON_NOT_ON_CHARGER = "NOTONCHARGER";
    public static final String PAUSED_REASON_NOT_CONNECTED = "NOTCONNECTED";
    public static final String PAUSED_REASON_NOT_CHARGED = "NOTCHARGED";
    public static final String PAUSED_REASON_LOW_CHARGE = "LOWCHARGE";
    public static final String PAUSED_REASON_TEMPERATURE = "TEMPERATURE";
    public static final String PAUSED_REASON_ABOVE95_AND_SCREEN_ON = "ABOVE95_SCREEN_ON";
    public static final String PAUSED_REASON_TRANSFERRING = "TRANSFERRING";
    /**
     * Unpacks through the inherited unpackParcel helper, as the other file payloads do.
     */
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        public MessagePayload createFromParcel(Parcel pc) {
            return unpackParcel(pc);
        }

        public MessagePayload[] newArray(int size) {
            return new TransferStatus[size];
        }
    };
    /**
     * Changing this value makes TransferStatus objects serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = -1127555248800666935L;
    private String type;
    private String name;
    private String fileIdentifier;
    private int progress;
    private String version;
    private TransferStatusActivity status;
    private String pausedReason;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public TransferStatusActivity getStatus() {
        return status;
    }

    public void setStatus(TransferStatusActivity status) {
        this.status = status;
    }

    public void setPausedReason(String reason){
        this.pausedReason = reason;
    }

    public String getPausedReason(){
        return this.pausedReason;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Prints each field on its own line, leaving out the status value.
     */
    @Override
    public String toString() {
        return "TransferStatus{" +
                "fileIdentifier=" + fileIdentifier +
                "\n progress=" + String.valueOf(progress) +
                "\n version=" + version +
                "\n name=" + name +
                "\n type=" + type +
                "\n pausedReason=" + pausedReason +
                '}';
    }

    public String getFileIdentifier() {
        return fileIdentifier;
    }

    public void setFileIdentifier(String fileIdentifier) {
        this.fileIdentifier = fileIdentifier;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Compares all seven fields after the superclass check, with progress compared by value.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TransferStatus that = (TransferStatus) o;

        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(progress, that.progress)
                .append(fileIdentifier, that.fileIdentifier)
                .append(version, that.version)
                .append(name, that.name)
                .append(status, that.status)
                .append(pausedReason, that.pausedReason)
                .append(type, that.type)
                .isEquals();
    }

    /**
     * Hashes the same fields as equals, including the superclass hash, so objects that compare
     * equal hash alike.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(fileIdentifier)
                .append(progress)
                .append(version)
                .append(name)
                .append(status)
                .append(pausedReason)
                .append(type)
                .toHashCode();
    }


    /**
     * Stages a transfer can report; nothing in these classes enforces which stage may follow
     * another.
     */
    public enum TransferStatusActivity {
        STARTED,
        NOT_STARTED,
        DOWNLOADING,
        PAUSED,
        DOWNLOADED,
        APPLIED,
        APPLYING
    }
}
