/*
 * Holds one message exchanged between devices: a payload, an action, and source and destination
 * identities, with several interchangeable encodings. jsonEncode turns the message into JSON
 * through Jackson and then tries the native packer. jsonDecode(byte[]) reverses either result by
 * asking the packer whether the bytes are packed. encodeForBle frames the JSON bytes with a random
 * id, a length and a SHA-1 hash, while decodeFromBle uses a separate type byte to choose JSON or
 * file-chunk decoding. Parcel and Java serialization paths are also provided, and the JSON and
 * serialization paths log elapsed time per payload class.
 */
package com.galteria.communication.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galteria.communication.messages.files.FileChunk;
import com.galteria.communication.notifications.Utilities;
import com.galteria.util.ALog;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Random;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Message implements Parcelable, Serializable
{
	private static final long	serialVersionUID			= 1L;

	/**
	 * This static variable contains all the functionality we need for JSON super packing
	 */
	public static JsonSuperPackAPI jsonPack = new JsonSuperPackAPI();

	public enum Action
	{
		CREATE_OR_UPDATE,
		DELETE,
		APPEND
	}

	public final static String WATCH = "watch";
	public final static String PHONE = "phone";
	public final static String WEB = "web";

	MessagePayload mPayload = null;
	Action mAction = null;
	String mSource;							// identity of the sending device

	String mDestination;

	@JsonIgnore
	public String getSource()
	{
		return mSource;
	}

	public void setSource(String source)
	{
		this.mSource = source;
	}

	/**
	 * WRITE_ONLY lets Jackson set the destination when reading JSON but leaves it out when
	 * writing, so a JSON encode/decode round trip loses it.
	 */
	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	public String getDestination()
	{
		return mDestination;
	}

	public void setDestination(String destination)
	{
		this.mDestination = destination;
	}


	public void setPayload(MessagePayload payload)
	{
		mPayload = payload;
	}
	public MessagePayload getPayload()
	{
		return (mPayload);
	}


	/**
	 * Like the source, the action is kept out of the JSON that jsonEncode writes.
	 */
	@JsonIgnore
	public Action getAction()
	{
		return mAction;
	}

	public void setAction(Action action)
	{
		mAction = action;
	}

	/**
	 * The public use of this API should be NOT used for BLE
	 */
	public byte[] encodeWithSerialization()
	{
		// Start mark for the timing log, which is written only when a payload exists.
		long curTime = SystemClock.elapsedRealtime();
		byte[] ret = Utilities.encodeWithSerialization(this);
		if (getPayload() != null)
			ALog.d("Analytics_new,major,serializationEncode,minor,%s,time,%d",
					getPayload().getClass().getSimpleName(),
					SystemClock.elapsedRealtime() - curTime);
		return (ret);
	}

	public static Message decodeFromSerialization(byte[] data)
	{
		long curTime = SystemClock.elapsedRealtime();
		// A null result from Utilities.decode is passed back unchanged; the check below skips the
		// timing log for it.
		Message message = (Message) Utilities.decode(data);
		if (message != null && message.getPayload() != null)
			ALog.d("Analytics_new,major,serializationDecode,minor,%s,time,%d",
					message.getPayload().getClass().getSimpleName(),
					SystemClock.elapsedRealtime() - curTime);
		return (message);
	}


	/**
	 * Writes (Serializes) this object into the Parcel pc, presumably it will be unserialized at some later time by the
	 * data absorber at that time.  The Parcel class contains reading and writing routines for many Java datatypes, also
	 * *other* parcelable objects.  It is our responsibility to know that the type of the object we get back from the
	 * Parcel is of the one that we put in.
	 */
	@Override
	public void writeToParcel(Parcel pc, int arg1)
	{
		// The write order here must match the read order in unpackParcel: payload, action, source,
		// destination. Reordering either side would put values into the wrong fields.
		pc.writeParcelable(mPayload, 0);
		pc.writeSerializable(mAction);
		pc.writeString(mSource);
		pc.writeString(mDestination);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static Message unpackParcel(Parcel pc)
	{
		// Reads with Message's class loader so the concrete payload class can be resolved.
		MessagePayload msg = pc.readParcelable(Message.class.getClassLoader());
		Action act = (Action) pc.readSerializable();
		String source = pc.readString();
		String destination = pc.readString();
		// Rebuilds through MessageBuilder, which yields a fresh Message with all four fields set.
		Message ret = new MessageBuilder()
				.setSource(source)
				.setDestination(destination)
				.setPayload(msg)
				.setAction(act)
				.build();
		return ret;
	}

	/**
	 * A Creator is a generic object that knows how to create a particular type of other Object, in this case we are
	 * initializing incoming data.  It will get the data to extract the data from somewhere, Parcel pc holds parcels,
	 * and we take it out of that so we can do something useful with it.
	 */
	public static final Parcelable.Creator<Message>	CREATOR	= new Parcelable.Creator<Message>()
	{

		@Override
		public Message createFromParcel(Parcel pc)
		{
			return unpackParcel(pc);

		}


		@Override
		public Message[] newArray(int size)
		{
			return new Message[size];
		}
	};


	/**
	 * Builds a new mapper on every call. Unknown JSON properties are skipped instead of failing,
	 * so input with extra fields still decodes.
	 */
	public static ObjectMapper objectMapper()
	{
		String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
		SimpleDateFormat myDateFormat = new SimpleDateFormat(DATE_FORMAT);

		// create a JSON object mapper for converting to and from JSON
		ObjectMapper mapper = new ObjectMapper();
		mapper.setDateFormat(myDateFormat);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		return (mapper);
	}

	public byte[] jsonEncode()
	{
		long curTime = SystemClock.elapsedRealtime();
		ALog.d("JsonEncode(): %s", getPayload() != null ? getPayload().getClass().getName() : null);
		try
		{
			String json = Message.objectMapper().writeValueAsString(this);
			// With autoMap true the packer may replace strings using the loaded string map. If the
			// packer returns null, the method falls back to the plain UTF-8 JSON bytes, which
			// jsonDecode(byte[]) reads as text whenever isSuperPack reports false.
			byte[] packedJson = jsonPack.fromJson(json, true);

			if (packedJson == null)
			{
				if (getPayload() != null)
					ALog.d("Analytics_new,major,jsonEncode,minor,%s,time,%d",
							getPayload().getClass().getSimpleName(),
							SystemClock.elapsedRealtime() - curTime);
				return json.getBytes("UTF-8");
			}
			else
			{
				if (getPayload() != null)
					ALog.d("Analytics_new,major,jsonEncode,minor,%s,time,%d",
							getPayload().getClass().getSimpleName(),
							SystemClock.elapsedRealtime() - curTime);
				return packedJson;
			}
		}
		catch (JsonProcessingException e)
		{
			ALog.e("Error Decoding Notification JSON", e);
		}
		catch (UnsupportedEncodingException e)
		{
			ALog.e("Error Decoding notification JSON", e);
		}
		// Reached only when serialization or encoding throws, so callers receive null.
		return (null);
	}


	public static Message jsonDecode(String data)
	{
		long curTime = SystemClock.elapsedRealtime();
		ALog.d("Message Decode: \n %s", data);
		try
		{
			// Parses JSON text directly, without the packed-format check that the byte[] overload
			// makes.
			Message ret = Message.objectMapper().readValue(data, Message.class);
			if (ret != null && ret.getPayload() != null)
				ALog.d("Analytics_new, major,jsonDecode,minor,%s,time,%d",
						ret.getPayload().getClass().getSimpleName(),
						SystemClock.elapsedRealtime() - curTime);
			return (ret);
		}
		catch (JsonParseException e)
		{
			ALog.e("Error decoding message JSON", e);
		}
		catch (JsonMappingException e)
		{
			ALog.e("Error decoding message JSON", e);
		}
		catch (IOException e)
		{
			ALog.e("Error decoding message JSON", e);
		}
		return (null);
	}

	public static Message jsonDecode(byte[] data)
	{
		long curTime = SystemClock.elapsedRealtime();
		try
		{
			String jsonString = null;

			// Chooses the path by content: packed bytes are unpacked with the string map applied,
			// and anything else is read as UTF-8 JSON text.
			if (jsonPack.isSuperPack(data))
			{
				ALog.d("MESSAGE: isSuperPack: True");
				jsonString = jsonPack.toJson(data, true);
			}
			else
			{
				ALog.d("MESSAGE: isSuperPack: False");
				jsonString = new String(data, "UTF-8");
			}

			ALog.d("MESSAGE: returned JSON string: %s", jsonString);
			// Jackson parse and mapping failures are IOExceptions, so the catch below turns them
			// into a null result.
			Message ret = Message.objectMapper().readValue(jsonString, Message.class);
			if (ret != null && ret.getPayload() != null)
				ALog.d("Analytics_new, major,jsonDecode,minor,%s,time,%d",
						ret.getPayload().getClass().getSimpleName(),
						SystemClock.elapsedRealtime() - curTime);
			return (ret);
		}
		catch (UnsupportedEncodingException e)
		{
			ALog.e("Error Decoding Notification JSON");
		}
		catch (IOException e)
		{
			ALog.e("Error decoding Notification JSON");
		}
		return (null);
	}

	/**
	 * The type byte arrives separately from the data. JSON_ENCODED_MESSAGE routes to jsonDecode,
	 * FILE_CHUNK_ENCODED_MESSAGE routes to file-chunk decoding with the sender's MAC, and any
	 * other value yields null.
	 */
	public static Message decodeFromBle(String mac, byte messageType, byte[] data)
	{
		Message ret = null;

		if (messageType == JSON_ENCODED_MESSAGE)
		{
			ret = jsonDecode(data);
		}
		else if (messageType == FILE_CHUNK_ENCODED_MESSAGE)
		{
			ret = FileChunk.decodeChunk(mac, data);
		}
		else
		{
			ALog.e("Received an unknown message type on the BLE channel");
		}
		return (ret);
	}

	/**
	 * A single fixed-seed generator is shared by all messages, so the sequence of BLE message ids
	 * is the same in each process run.
	 */
	static Random	randomForBleEncoding	= new Random(40894509345L);
	/*
	 * +--------+--------+--------+--------+
	 * |        Message Id                 |
	 * +--------+--------+--------+--------+
	 * |        Length                     |
	 * +--------+--------+--------+--------+
	 * |        SHA-1                      |
	 * .                                   .
	 * .                                   .
	 * .        (20 bytes)                 . 
	 * .                                   .
	 * .                                   .
	 * |                                   |
	 * +--------+--------+--------+--------+
	 * |        Message                    |
	 * .                                   .
	 * .                                   .
	 * .        (variable length)          .
	 * .                                   .
	 * .                                   .
	 * |                                   |
	 * +--------+--------+--------+--------+
	 */

	public static final byte JSON_ENCODED_MESSAGE		= 0;
	public static final byte FILE_CHUNK_ENCODED_MESSAGE	= 1;

	/**
	 * Frames the output of jsonEncode in the layout drawn above, in little-endian order. The
	 * buffer is the message length plus 28 bytes. For a 100-byte message, the id fills bytes 0-3,
	 * the length 100 fills bytes 4-7, the SHA-1 fills bytes 8-27 and the message fills bytes
	 * 28-127.
	 */
	public byte[] encodeForBle()
	{
		byte[] msg = jsonEncode();
		ByteBuffer encodedBuffer = ByteBuffer.allocate(msg.length + 4 + 4 + 20);
		encodedBuffer.order(ByteOrder.LITTLE_ENDIAN);
		int bleMessageId = randomForBleEncoding.nextInt();
		encodedBuffer.putInt(bleMessageId);
		encodedBuffer.putInt(msg.length);
		// Starts as 20 zero bytes so the header keeps its size if SHA-1 is unavailable; on success
		// it is replaced by the 20-byte digest of msg.
		byte[] sha1 = new byte[20];
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(msg);
			sha1 = md.digest();
			new String(sha1, "UTF-8");
		}
		catch (NoSuchAlgorithmException e)
		{
			ALog.e("Unable to perform SHA-1");
		}
		catch (UnsupportedEncodingException e1)
		{
			ALog.e("Unable to find UTF-8 encoding");
		}

		encodedBuffer.put(sha1);
		encodedBuffer.put(msg);

		return (encodedBuffer.array());
	}

	/**
	 * Two messages are equal only if they have the same runtime class and equal payload and
	 * action; source and destination are not compared.
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean equal = false;

		if ((obj != null) && (obj == this))
		{
			equal = true;
		}
		else if ((obj != null) && (obj.getClass() == this.getClass()))
		{
			Message other = (Message) obj;
			equal = new EqualsBuilder()
					.append(mPayload, other.getPayload())
					.append(mAction, other.getAction())
					.isEquals();
		}

		return (equal);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same two fields that equals compares, so equal messages get equal hashes.
		HashCodeBuilder hb = new HashCodeBuilder(53, 29);
		hb.append(mPayload);
		hb.append(mAction);
		return hb.toHashCode();
	}

	@Override
	public String toString()
	{
		// Also prints the shared Random, which is the same object for every message.
		return "Message{" +
				"mAction=" + mAction +
				", mPayload=" + mPayload +
				", mSource='" + mSource + '\'' +
				", mDestination='" + mDestination + '\'' +
				", randomForBleEncoding=" + randomForBleEncoding +
				'}';
	}
}
