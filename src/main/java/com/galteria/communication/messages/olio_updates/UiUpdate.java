/*
 * Message payload carrying file metadata for a UI update, set directly or through UiUpdateBuilder.
 * It also defines a public string constant. Parcel decoding is delegated to the base class.
 */
package com.galteria.communication.messages.olio_updates;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.messages.files.FileMetadata;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UiUpdate extends MessagePayload implements Serializable, Parcelable {

    private static final long serialVersionUID = 24L;

    public static final String THEME_TEST = "Model1_Test";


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

        final UiUpdate rhs = (UiUpdate) obj;

        // The result depends only on the class check and the base-class comparison; mFileMetadata
        // is not compared.
        return  new EqualsBuilder()
                        .appendSuper(super.equals(obj))
                        .isEquals();
    }

    @Override
    public int hashCode() {
        // No fields are appended, so every instance returns the initial seed, 83.
        return new HashCodeBuilder(83, 65)
                       .toHashCode();
    }

    public static final Creator<MessagePayload> CREATOR = new Creator<MessagePayload>() {

        @Override
        public MessagePayload createFromParcel(final Parcel pc) {

            return MessagePayload.unpackParcel(pc);
        }

        @Override
        public MessagePayload[] newArray(int size) {
            // The array created is UiUpdate[], so storing another payload type in it throws
            // ArrayStoreException.
            return new UiUpdate[size];
        }
    };
}
