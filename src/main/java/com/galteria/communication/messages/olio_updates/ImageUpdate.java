/*
 * Message payload carrying the metadata of an image file, set through the setter or
 * ImageUpdateBuilder. It is Serializable and Parcelable, and unpacking from a parcel goes through
 * the base class's static unpackParcel.
 */
package com.galteria.communication.messages.olio_updates;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.messages.files.FileMetadata;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ImageUpdate extends MessagePayload implements Serializable, Parcelable {

    private static final long serialVersionUID = 11L;

    FileMetadata mFileMetadata;

    public FileMetadata getFileMetadata() {
        return mFileMetadata;
    }

    public void setFileMetadata(final FileMetadata aFileMetadata) {
        mFileMetadata = aFileMetadata;
    }

    @Override
    public boolean equals(final Object obj) {
        if(obj == null){
            return false;
        }
        if(obj == this){
            return true;
        }
        if(obj.getClass() != getClass()){
            return false;
        }

        final ImageUpdate rhs = (ImageUpdate) obj;

        // Two instances are equal only if they have the same class, the base-class comparison
        // succeeds and their metadata are equal by FileMetadata.equals; two null metadata values
        // count as equal.
        return  new EqualsBuilder()
                        .appendSuper(super.equals(obj))
                        .append(mFileMetadata, rhs.getFileMetadata())
                        .isEquals();
    }

    @Override
    public int hashCode() {
        // Only the metadata feeds the hash; with null metadata the result is 39 * 73 = 2847.
        return new HashCodeBuilder(39, 73)
                       .append(mFileMetadata)
                       .toHashCode();
    }

    public static final Creator<MessagePayload> CREATOR = new Creator<MessagePayload>() {

        @Override
        public MessagePayload createFromParcel(final Parcel pc) {

            return MessagePayload.unpackParcel(pc);
        }

        @Override
        public MessagePayload[] newArray(int size) {
            return new ImageUpdate[size];
        }
    };
}
