// Stand-in for the native library JsonSuperPack (System.loadLibrary("JsonSuperPack")) behind
// com.galteria.communication.messages.JsonSuperPackAPI, which cannot be had here. A Robolectric
// shadow: it supplies the class's seven natives and skips loading the library. Registered for
// every Robolectric run in src/test/resources/robolectric.properties. Written from what
// JsonSuperPackAPI and Message call.
package com.galteria.stubs;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galteria.communication.messages.JsonSuperPackAPI;
import com.galteria.util.ALog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.msgpack.core.ExtensionTypeHeader;
import org.msgpack.core.MessageFormat;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePackException;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.jackson.dataformat.MessagePackExtensionType;
import org.msgpack.jackson.dataformat.MessagePackFactory;
import org.msgpack.jackson.dataformat.MessagePackGenerator;
import org.msgpack.jackson.dataformat.MessagePackSerializedString;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Packs JSON as MessagePack. With a string map loaded and mapping asked for, every map key and
 * string value found in the map is packed as a short code instead: a MessagePack extension value of
 * type STRING_CODE_TYPE whose data is the string's index in the map (one byte below 256, else two,
 * big-endian). Unpacking with unmapping asked for turns the codes back into their strings.
 *
 * The string map, in JSON (STRINGMAP_TYPE_JSON): {"version": 1, "strings": ["payload", ...]}; in
 * text (STRINGMAP_TYPE_TEXT): the version on the first line, then one string per line.
 *
 * Packing goes through the msgpack Jackson generator. Unpacking reads with msgpack-core's
 * unpacker, as the msgpack Jackson parser turns a map key that is not a string into that value's
 * toString, losing a code.
 */
@Implements(JsonSuperPackAPI.class)
public class ShadowJsonSuperPackAPI
{
	/** MessagePack extension type of a string map code. */
	static final byte STRING_CODE_TYPE = 1;

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final MessagePackFactory MSGPACK = new MessagePackFactory();

	private static List<String> sStrings = Collections.emptyList();
	private static Map<String, Integer> sCodes = Collections.emptyMap();
	private static int sVersion = 0;

	/**
	 * Replaces the class's static initializer, which only loads the native library.
	 */
	@Implementation
	protected static void __staticInitializer__()
	{
	}

	/**
	 * Loads the string map from a file.
	 *
	 * @return 0, or -1 when the file cannot be read or is no string map (the map then stays as it was)
	 */
	@Implementation
	protected static int loadStringMap(String fileName, int mapType)
	{
		String mapString;
		try
		{
			mapString = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			ALog.e("Could not read string map %s", e, fileName);
			return -1;
		}
		return setStringMap(mapString, mapString.length(), mapType);
	}

	/**
	 * Sets the string map from the first mapLength chars of mapString.
	 *
	 * @return 0, or -1 when it is no string map (the map then stays as it was)
	 */
	@Implementation
	protected static int setStringMap(String mapString, int mapLength, int mapType)
	{
		if (mapString == null || mapLength < 0)
		{
			return -1;
		}
		String text = mapString.substring(0, Math.min(mapLength, mapString.length()));
		int version;
		List<String> strings = new ArrayList<>();
		try
		{
			if (mapType == JsonSuperPackAPI.STRINGMAP_TYPE_JSON)
			{
				JsonNode map = JSON.readTree(text);
				if (map == null || !map.path("version").canConvertToInt() || !map.path("strings").isArray())
				{
					ALog.e("String map lacks version or strings");
					return -1;
				}
				version = map.get("version").asInt();
				for (JsonNode string : map.get("strings"))
				{
					if (!string.isTextual())
					{
						ALog.e("String map holds a non-string: %s", string);
						return -1;
					}
					strings.add(string.asText());
				}
			}
			else if (mapType == JsonSuperPackAPI.STRINGMAP_TYPE_TEXT)
			{
				String[] lines = text.split("\r?\n");
				version = Integer.parseInt(lines[0].trim());
				for (int i = 1; i < lines.length; i++)
				{
					if (!lines[i].isEmpty())
					{
						strings.add(lines[i]);
					}
				}
			}
			else
			{
				ALog.e("Unknown string map type %d", mapType);
				return -1;
			}
		}
		catch (IOException | NumberFormatException e)
		{
			ALog.e("Could not parse string map", e);
			return -1;
		}
		if (strings.size() > 0x10000)
		{
			ALog.e("String map holds %d strings, more than two-byte codes reach", strings.size());
			return -1;
		}

		Map<String, Integer> codes = new HashMap<>();
		for (int i = 0; i < strings.size(); i++)
		{
			// A string listed twice keeps its first code.
			if (!codes.containsKey(strings.get(i)))
			{
				codes.put(strings.get(i), i);
			}
		}
		synchronized (ShadowJsonSuperPackAPI.class)
		{
			sStrings = strings;
			sCodes = codes;
			sVersion = version;
		}
		return 0;
	}

	@Implementation
	protected static void freeStringMap()
	{
		synchronized (ShadowJsonSuperPackAPI.class)
		{
			sStrings = Collections.emptyList();
			sCodes = Collections.emptyMap();
			sVersion = 0;
		}
	}

	/**
	 * @return the loaded map's version, 0 when none is loaded
	 */
	@Implementation
	protected static int getMapVersion()
	{
		synchronized (ShadowJsonSuperPackAPI.class)
		{
			return sVersion;
		}
	}

	/**
	 * @return true when the bytes are exactly one MessagePack value. Plain JSON text of two bytes
	 * or more is not: its first byte reads as a one-byte value and the rest is left over.
	 */
	@Implementation
	protected static boolean msgpackIsValid(byte[] packedObject)
	{
		if (packedObject == null || packedObject.length == 0)
		{
			return false;
		}
		try (MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(packedObject))
		{
			unpacker.skipValue();
			return !unpacker.hasNext();
		}
		catch (IOException | MessagePackException e)
		{
			return false;
		}
	}

	/**
	 * @return the packed bytes, or null when jsonString is not JSON
	 */
	@Implementation
	protected static byte[] jsonToMsgpack(String jsonString, boolean autoMap)
	{
		if (jsonString == null)
		{
			return null;
		}
		Map<String, Integer> codes;
		synchronized (ShadowJsonSuperPackAPI.class)
		{
			codes = autoMap ? sCodes : Collections.<String, Integer>emptyMap();
		}
		try
		{
			JsonNode tree = JSON.readTree(jsonString);
			if (tree == null || tree.isMissingNode())
			{
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			MessagePackGenerator generator = (MessagePackGenerator) MSGPACK.createGenerator(out);
			pack(generator, tree, codes);
			generator.close();
			return out.toByteArray();
		}
		catch (IOException e)
		{
			ALog.e("Could not pack JSON", e);
			return null;
		}
	}

	/**
	 * @return the JSON text, or null when the bytes are not exactly one MessagePack value or hold a
	 * code the map lacks
	 */
	@Implementation
	protected static String msgpackToJson(byte[] packedObject, boolean autoUnmap)
	{
		if (packedObject == null)
		{
			return null;
		}
		List<String> strings;
		synchronized (ShadowJsonSuperPackAPI.class)
		{
			strings = sStrings;
		}
		try (MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(packedObject))
		{
			StringWriter out = new StringWriter();
			JsonGenerator generator = JSON.getFactory().createGenerator(out);
			unpack(unpacker, generator, autoUnmap ? strings : null);
			generator.close();
			if (unpacker.hasNext())
			{
				ALog.e("Packed object is followed by more bytes");
				return null;
			}
			return out.toString();
		}
		catch (IOException | MessagePackException e)
		{
			ALog.e("Could not unpack object", e);
			return null;
		}
	}

	private static void pack(MessagePackGenerator generator, JsonNode node, Map<String, Integer> codes) throws IOException
	{
		switch (node.getNodeType())
		{
			case OBJECT:
				generator.writeStartObject();
				for (Iterator<Map.Entry<String, JsonNode>> fields = node.fields(); fields.hasNext(); )
				{
					Map.Entry<String, JsonNode> field = fields.next();
					Integer code = codes.get(field.getKey());
					if (code != null)
					{
						generator.writeFieldName(new MessagePackSerializedString(codeValue(code)));
					}
					else
					{
						generator.writeFieldName(field.getKey());
					}
					pack(generator, field.getValue(), codes);
				}
				generator.writeEndObject();
				break;
			case ARRAY:
				generator.writeStartArray();
				for (JsonNode element : node)
				{
					pack(generator, element, codes);
				}
				generator.writeEndArray();
				break;
			case STRING:
			{
				Integer code = codes.get(node.textValue());
				if (code != null)
				{
					generator.writeExtensionType(codeValue(code));
				}
				else
				{
					generator.writeString(node.textValue());
				}
				break;
			}
			case NUMBER:
				if (!node.isIntegralNumber())
				{
					generator.writeNumber(node.doubleValue());
				}
				else if (node.canConvertToLong())
				{
					generator.writeNumber(node.longValue());
				}
				else
				{
					generator.writeNumber(node.bigIntegerValue());
				}
				break;
			case BOOLEAN:
				generator.writeBoolean(node.booleanValue());
				break;
			case NULL:
				generator.writeNull();
				break;
			default:
				throw new IOException("No JSON value: " + node.getNodeType());
		}
	}

	/**
	 * Reads one value and writes it as JSON. strings is the map to unmap codes with, or null to
	 * write a code as its number.
	 */
	private static void unpack(MessageUnpacker unpacker, JsonGenerator generator, List<String> strings) throws IOException
	{
		MessageFormat format = unpacker.getNextFormat();
		switch (format.getValueType())
		{
			case NIL:
				unpacker.unpackNil();
				generator.writeNull();
				break;
			case BOOLEAN:
				generator.writeBoolean(unpacker.unpackBoolean());
				break;
			case INTEGER:
				if (format == MessageFormat.UINT64)
				{
					BigInteger value = unpacker.unpackBigInteger();
					generator.writeNumber(value);
				}
				else
				{
					generator.writeNumber(unpacker.unpackLong());
				}
				break;
			case FLOAT:
				generator.writeNumber(unpacker.unpackDouble());
				break;
			case STRING:
				generator.writeString(unpacker.unpackString());
				break;
			case BINARY:
				generator.writeBinary(unpacker.readPayload(unpacker.unpackBinaryHeader()));
				break;
			case ARRAY:
			{
				int size = unpacker.unpackArrayHeader();
				generator.writeStartArray();
				for (int i = 0; i < size; i++)
				{
					unpack(unpacker, generator, strings);
				}
				generator.writeEndArray();
				break;
			}
			case MAP:
			{
				int size = unpacker.unpackMapHeader();
				generator.writeStartObject();
				for (int i = 0; i < size; i++)
				{
					generator.writeFieldName(unpackKey(unpacker, strings));
					unpack(unpacker, generator, strings);
				}
				generator.writeEndObject();
				break;
			}
			case EXTENSION:
			{
				int code = unpackCode(unpacker);
				if (strings != null)
				{
					generator.writeString(unmap(code, strings));
				}
				else
				{
					generator.writeNumber(code);
				}
				break;
			}
			default:
				throw new IOException("Unknown MessagePack value: " + format);
		}
	}

	private static String unpackKey(MessageUnpacker unpacker, List<String> strings) throws IOException
	{
		MessageFormat format = unpacker.getNextFormat();
		switch (format.getValueType())
		{
			case STRING:
				return unpacker.unpackString();
			case INTEGER:
				return unpacker.unpackBigInteger().toString();
			case EXTENSION:
			{
				int code = unpackCode(unpacker);
				return strings != null ? unmap(code, strings) : Integer.toString(code);
			}
			default:
				throw new IOException("Map key is no string: " + format);
		}
	}

	private static int unpackCode(MessageUnpacker unpacker) throws IOException
	{
		ExtensionTypeHeader header = unpacker.unpackExtensionTypeHeader();
		byte[] data = unpacker.readPayload(header.getLength());
		if (header.getType() != STRING_CODE_TYPE || data.length < 1 || data.length > 2)
		{
			throw new IOException("Unknown MessagePack extension type " + header.getType());
		}
		int code = 0;
		for (byte b : data)
		{
			code = (code << 8) | (b & 0xff);
		}
		return code;
	}

	private static String unmap(int code, List<String> strings) throws IOException
	{
		if (code >= strings.size())
		{
			throw new IOException("String map has no code " + code);
		}
		return strings.get(code);
	}

	private static MessagePackExtensionType codeValue(int code)
	{
		byte[] data = code < 0x100
				? new byte[] { (byte) code }
				: new byte[] { (byte) (code >> 8), (byte) code };
		return new MessagePackExtensionType(STRING_CODE_TYPE, data);
	}
}
