/*
 * Decodes an incoming file chunk frame into a FileChunk payload and wraps it in a CREATE_OR_UPDATE
 * Message addressed to "watch". A chunk carries the file identifier, the offset of its first byte,
 * the raw data and the source it arrived from. It also crosses process boundaries via CREATOR and
 * Java serialization. The frame header matches the identifier-and-offset part of the ChunkRequest
 * control frame, without its leading marker byte.
 */
package com.galteria.communication.messages.files;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.util.ALog;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class FileChunk extends MessagePayload implements Serializable, Parcelable {

    public static final Creator<MessagePayload> CREATOR = new Creator<MessagePayload>() {
        public MessagePayload createFromParcel(Parcel pc) {
            return unpackParcel(pc);
        }

        public MessagePayload[] newArray(int size) {
            return new FileChunk[size];
        }
    };
    /* The serialVersionUID is used to determine when instances of the serialized class have changed.
     */
    private static final long serialVersionUID = 7;
    private String mFileIdentifier;
    private int mStartingByte;
    private byte[] mBytes;
    private String mFileSource;


    /**
     * Expects one unsigned length byte, that many UTF-8 identifier bytes, a 4-byte little-endian
     * starting offset, then chunk data to the end of the array. For example, the 10-byte input 2,
     * 'a', 'b', 0x10, 0, 0, 0, 7, 8, 9 yields identifier "ab", starting byte 16 and data 7, 8, 9.
     * An input shorter than its header makes the buffer reads throw BufferUnderflowException.
     */
    public static Message decodeChunk(String source, byte[] bytes) {
        FileChunk chunk = new FileChunk();
        ByteBuffer encodedMessage = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Masking with 0xFF reads the length as 0 to 255 instead of a negative signed byte.
        int fileIdentifierLength = encodedMessage.get() & 0xFF;
        byte[] fileIdentifierBytes = new byte[fileIdentifierLength];
        encodedMessage.get(fileIdentifierBytes);
        try {
            chunk.setFileIdentifier(new String(fileIdentifierBytes, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            ALog.e("Unsupported file encoding when getting FileChunk Identifier", e);
        }
        // The buffer position now sits just past the identifier, so getInt reads the offset that
        // follows it.
        chunk.setStartingByte(encodedMessage.getInt());
        chunk.setFileSource(source);
        if ((bytes.length - encodedMessage.position()) == 4) {
            // Exactly four trailing bytes: these four bytes are the chunk's data.
            chunk.setBytes(Arrays.copyOfRange(bytes, encodedMessage.position(), bytes.length));
        } else {
            // Everything after the header is chunk data.
            int dataStart = encodedMessage.position();
            chunk.setBytes(Arrays.copyOfRange(bytes, dataStart, bytes.length));

            // The follow-up request points at the byte right after this chunk; starting byte 100
            // with 40 data bytes gives 140.
            ChunkRequest next = new ChunkRequest();
            next.setFileSource(source);
            next.setFileIdentifier(chunk.getFileIdentifier());
            next.setRequestedStartingByte(chunk.getStartingByte() + chunk.getBytes().length);
        }

        // The chunk's source travels inside the payload, while the message destination is fixed.
        return new MessageBuilder()
                .setAction(Message.Action.CREATE_OR_UPDATE)
                .setPayload(chunk)
                .setDestination("watch")
                .build();
    }

    public static Message fileDecode(byte[] data) {
        return null;
    }

    public String getFileIdentifier() {
        return mFileIdentifier;
    }

    public void setFileIdentifier(String mFileIdentifier) {
        this.mFileIdentifier = mFileIdentifier;
    }

    public int getStartingByte() {
        return mStartingByte;
    }

    public void setStartingByte(int mStartingByte) {
        this.mStartingByte = mStartingByte;
    }

    public byte[] getBytes() {
        return mBytes;
    }

    public void setBytes(byte[] fileBytes) {
        this.mBytes = fileBytes;
    }

    public String getFileSource() {
        return mFileSource;
    }

    public void setFileSource(String mFileSource) {
        this.mFileSource = mFileSource;
    }

    /**
     * Compares identifier, offset and data contents but not the source, so identical chunks from
     * different sources are equal; exact class matching excludes subclasses.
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

        FileChunk rhs = (FileChunk) obj;
        return new EqualsBuilder()
                .appendSuper(super.equals(obj))
                .append(mFileIdentifier, rhs.mFileIdentifier)
                .append(mStartingByte, rhs.mStartingByte)
                .append(mBytes, rhs.mBytes)
                .isEquals();
    }

    /**
     * Hashes the same three fields equals compares, with the byte array hashed by its contents.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(97, 61)
                .append(mFileIdentifier)
                .append(mStartingByte)
                .append(mBytes)
                .toHashCode();
    }

    /**
     * Leaves the data bytes out of the text and prints only identifier, offset and source before
     * the superclass text.
     */
    @Override
    public String toString() {
        return "FileChunk{" +
                ", mFileIdentifier='" + mFileIdentifier + '\'' +
                ", mStartingByte=" + mStartingByte +
                ", mFileSource='" + mFileSource + '\'' +
                "} " + super.toString();
    }
}
