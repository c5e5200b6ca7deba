/*
 * Parses a byte array into an entity ID, attribute ID, update flags and a text value held in
 * public fields with matching getters and setters. The constructor does all parsing in one pass
 * over a ByteBuffer and logs each field as it reads it. equals and hashCode cover the same four
 * fields, so two requests built from identical bytes compare equal.
 */
package com.galteria.communication.bluetooth.channel_messages;

import com.galteria.util.ALog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AMSEntityRequest  {
	  
	private static final long serialVersionUID = 113127L;

    public String mValue;
    public byte mEntityID;
    public byte mAttributeID;
    public byte mEntityUpdateFlags;

	
	public byte getAttributeID()
	{
		return mAttributeID;
	}
	
    public void setAttributeID(byte _attributeID) {
        mAttributeID = _attributeID;
    }

	public byte getEntityUpdateFlags()
	{
		return mEntityUpdateFlags;
	}
	
    public void setEntityUpdateFlags(byte _entityUpdateFlags) {
    	mEntityUpdateFlags = _entityUpdateFlags;
    }

    public String getValue()
    {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }  
	
    public byte getEntityID()
	{
		return mEntityID;
	}
	
    public void setEntityID(byte _entityID) {
        mEntityID = _entityID;
    }
	
	/**
	 * Expects at least three bytes, read in order as entity ID, attribute ID and flags; fewer
	 * bytes make ByteBuffer.get throw BufferUnderflowException. With exactly three bytes the value
	 * is an empty string.
	 */
	public AMSEntityRequest(byte[] requestData) {
		// Little-endian order has no effect on the single-byte reads done here.
		ByteBuffer requestDataBuffer = ByteBuffer.wrap(requestData).order(ByteOrder.LITTLE_ENDIAN); 
		ALog.d("Request Data Buffer without Little Endianess: %s", requestDataBuffer.array());
		
		mEntityID = requestDataBuffer.get();
		ALog.d("AMS Entity update   Entity ID: %d", mEntityID);

		mAttributeID = requestDataBuffer.get();
		ALog.d("Value of the AMS Entity update   Attribyte ID: %d", mAttributeID);

		mEntityUpdateFlags = requestDataBuffer.get();
		ALog.d("Value of the AMS Entity update   EntityUpdate Flags: %d", mEntityUpdateFlags);
		
		// The rest of the buffer is the attribute value
		byte[] stringBytes = new byte[requestDataBuffer.remaining()];
		requestDataBuffer.get(stringBytes);
		ALog.d("Value of String data: %s, String length: %d", stringBytes, stringBytes.length);
		// Decoding uses the platform default charset, so the same bytes can give different strings
		// on devices with different defaults.
		mValue = new String(stringBytes, Charset.defaultCharset());
		ALog.d("Value of the AMS Entity update: %s", mValue);
	}

	@Override
	public boolean equals(final Object obj) {
	    if (obj == null) {
	        return false;
	    }
	    if (obj == this) {
	        return true;
	    }
	    // Comparing exact classes means a subclass instance never equals an AMSEntityRequest.
	    if (obj.getClass() != getClass()) {
	        return false;
	    }
	    final AMSEntityRequest rhs = (AMSEntityRequest) obj;
	    return new EqualsBuilder()
	            .append(mEntityID, rhs.mEntityID)
	            .append(mAttributeID, rhs.mAttributeID)
	            .append(mEntityUpdateFlags, rhs.mEntityUpdateFlags)
	            .append(mValue, rhs.mValue)
	            .isEquals();
	}

	@Override
	public int hashCode() {
	    // The fields are public and mutable, so changing one after the object is put in a
	    // hash-based collection changes its hash code.
	    return new HashCodeBuilder(57, 109)
	        .append(mEntityID)
	        .append(mAttributeID)
	        .append(mEntityUpdateFlags)
	        .append(mValue)	        
	        .toHashCode();
	}

}
