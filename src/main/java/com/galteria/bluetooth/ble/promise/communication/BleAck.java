/*
 * Encodes and decodes a six-byte acknowledgment made of one type byte, one response code byte and
 * a four-byte little-endian message id, with value equality over all three fields. isOlioAck tests
 * raw bytes for that length and a leading 0x01 without building an object.
 */
package com.galteria.bluetooth.ble.promise.communication;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Acknowledgment message: a type byte, a response code byte and a little-endian message id.
 */
public class BleAck {

    public static final byte RESPONSE_CODE_SUCCESS  = (byte) 0x00;
    public static final byte RESPONSE_CODE_FAIL = (byte) 0x01;

    public static final byte OLIO_ACK_INDICATOR_BYTE = (byte) 0x01;

    public static final byte DEFAULT_MESSAGE_TYPE = (byte) 0x7F;

    private int messageId;
    private byte responseCode;
    private byte type; // acknowledgment message to be used in order to provide some extra validation to the
                  // acknowledgment message.

    public static boolean isOlioAck(byte[] value){

        // Arrays shorter than six bytes are rejected before reading, and a null array throws. The
        // buffer's byte order does not affect reading the single first byte.
        if(value.length >= 6){
            ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
            if(buffer.get() == OLIO_ACK_INDICATOR_BYTE){
                return true;
            }
        }

        return false;
    }

    public BleAck(byte[] body) {
        ByteBuffer buffer = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        // A body shorter than six bytes underflows partway through, and the catch then overwrites
        // all three fields. So {0x01, 0x00} yields type 0x7F, code 0x01 and id 0. Bytes beyond the
        // sixth are ignored.
        try {
            type = buffer.get();
            responseCode = buffer.get();
            messageId = buffer.getInt();
        } catch (Exception e){
            // Something went wrong lets just return a weird ack.
            type = DEFAULT_MESSAGE_TYPE;
            responseCode = RESPONSE_CODE_FAIL;
            messageId = 0;
        }
    }

    public BleAck(byte type, byte responseCode, int messageId) {
        this.messageId = messageId;
        this.responseCode = responseCode;
        this.type = type;
    }

    /**
     * Inverse of the byte-array constructor. Example: type 0x01, code 0x00 and id 258 give 01 00
     * 02 01 00 00.
     */
    public byte[] getAckBytes() {
        ByteBuffer bb = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(type);
        bb.put(responseCode);
        bb.putInt(messageId);
        return bb.array();
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public byte getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(byte responseCode) {
        this.responseCode = responseCode;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the exact-class test, a subclass instance never equals a BleAck.
        if (o == null || getClass() != o.getClass()) return false;

        BleAck bleAck = (BleAck) o;

        return new EqualsBuilder()
                .append(type, bleAck.type)
                .append(responseCode, bleAck.responseCode)
                .append(messageId, bleAck.messageId)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal acks hash alike.
        return new HashCodeBuilder(17, 37)
                .append(type)
                .append(responseCode)
                .append(messageId)
                .toHashCode();
    }
}
