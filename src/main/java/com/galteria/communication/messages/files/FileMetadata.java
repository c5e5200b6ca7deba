/*
 * Holds what is known about a file: its identifier, source, total length in bytes and an MD5 hash
 * string. It is a MessagePayload that can be parcelled via CREATOR or serialized, and
 * FileMetadataBuilder fills it through the setters. Identity for equals and hashCode rests on
 * identifier and source alone.
 */
package com.galteria.communication.messages.files;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class FileMetadata extends MessagePayload implements Serializable, Parcelable {

    public static final Creator<MessagePayload> CREATOR = new Creator<MessagePayload>() {
        public MessagePayload createFromParcel(Parcel pc) {
            return unpackParcel(pc);
        }

        public MessagePayload[] newArray(int size) {
            return new FileMetadata[size];
        }
    };
    /* The serialVersionUID is used to determine when instances of the serialized class have changed.
     */
    private static final long serialVersionUID = 8;
    private String fileIdentifier;
    private String source;
    private int fileLength;
    private String md5Hash;

    public String getFileIdentifier() {
        return fileIdentifier;
    }

    public void setFileIdentifier(String mFileIdentifier) {
        this.fileIdentifier = mFileIdentifier;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String mSource) {
        this.source = mSource;
    }

    public int getFileLength() {
        return fileLength;
    }

    public void setFileLength(int fileLength) {
        this.fileLength = fileLength;
    }

    public String getMd5Hash() {
        return md5Hash;
    }

    public void setMd5Hash(String md5Hash) {
        this.md5Hash = md5Hash;
    }

    /**
     * Length and hash are not compared, so two records with the same identifier and source are
     * equal even when those values differ; exact class matching keeps subclasses from equalling
     * this class.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }

        FileMetadata rhs = (FileMetadata) obj;
        return new EqualsBuilder()
                .appendSuper(super.equals(obj))
                .append(fileIdentifier, rhs.fileIdentifier)
                .append(source, rhs.getSource())
                .isEquals();
    }

    /**
     * Hashes the same two fields equals compares, so objects that compare equal also hash alike.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(31, 11)
                .append(fileIdentifier)
                .append(source)
                .toHashCode();
    }
}
