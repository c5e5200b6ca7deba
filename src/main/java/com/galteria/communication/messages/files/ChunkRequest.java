/*
 * Describes a request for part of a file, naming the file, where its data comes from and the byte
 * offset to start from. controlBytes encodes it as a fixed 20-byte little-endian control frame.
 * The same object also travels as a MessagePayload through Android parcels via CREATOR and through
 * Java serialization. Equality covers the identifier, offset and source on top of the superclass
 * check, while hashCode mixes in the same three fields.
 */
package com.galteria.communication.messages.files;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.bluetooth.channel_messages.ControlWriteable;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.util.ALog;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ChunkRequest extends MessagePayload implements Serializable, Parcelable, ControlWriteable {

    /**
     * Rebuilds instances through the inherited unpackParcel helper; newArray hands back
     * ChunkRequest arrays typed as MessagePayload.
     */
    public static final Creator<MessagePayload> CREATOR = new Creator<MessagePayload>() {
        public MessagePayload createFromParcel(Parcel pc) {
            return unpackParcel(pc);
        }

        public MessagePayload[] newArray(int size) {
            return new ChunkRequest[size];
        }
    };
    /* The serialVersionUID is used to determine when instances of the serialized class have changed.
     */
    private static final long serialVersionUID = 6;

    public String getFileIdentifier() {
        return mFileIdentifier;
    }

    public void setFileIdentifier(String mFileIdentifier) {
        this.mFileIdentifier = mFileIdentifier;
    }

    public int getRequestedStartingByte() {
        return mRequestedStartingByte;
    }

    public void setRequestedStartingByte(int mRequestedStartingByte) {
        this.mRequestedStartingByte = mRequestedStartingByte;
    }

    public String getFileSource() {
        return mFileSource;
    }

    public void setFileSource(String mDestination) {
        this.mFileSource = mDestination;
    }

    private String mFileIdentifier;
    private int mRequestedStartingByte;
    private String mFileSource;

    /**
     * Frame layout is a marker byte 1, one length byte, the UTF-8 identifier, then the offset as a
     * 4-byte little-endian int, with any unused tail bytes left zero. For identifier "abc" and
     * offset 256 the frame starts 1, 3, 'a', 'b', 'c', 0, 1, 0, 0 and ends with eleven zeros. The
     * header takes 1+1+4 bytes, so the identifier can take at most 14 bytes. A longer one
     * overflows the buffer and the method returns null. A null identifier throws
     * NullPointerException from getBytes.
     */
    public byte[] controlBytes() {
        ByteBuffer encodedRequest = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        encodedRequest.put((byte) 1);
        try {
            byte[] identifierBytes = mFileIdentifier.getBytes("UTF-8");
            encodedRequest.put((byte) identifierBytes.length);
            encodedRequest.put(identifierBytes);
            encodedRequest.putInt(mRequestedStartingByte);
        } catch (UnsupportedEncodingException e) {
            ALog.e("Couldn't find UTF-8 Encoding.", e);
        } catch (BufferOverflowException e) {
            ALog.e("Unable to send file with identifier length greater than 14");
            return null;
        }

        return encodedRequest.array();
    }


    /**
     * Uses exact class matching, so a subclass instance never equals a ChunkRequest.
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

        ChunkRequest rhs = (ChunkRequest) obj;
        return new EqualsBuilder()
                .appendSuper(super.equals(obj))
                .append(mFileIdentifier, rhs.mFileIdentifier)
                .append(mRequestedStartingByte, rhs.mRequestedStartingByte)
                .append(mFileSource, rhs.getFileSource())
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(3, 97)
                .append(mFileIdentifier)
                .append(mRequestedStartingByte)
                .append(mFileSource)
                .toHashCode();
    }
}
