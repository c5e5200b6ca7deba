/*
 * Wraps a native library that converts between JSON text and the msgpack binary form, optionally
 * replacing strings through a string map held on the native side. The static block loads the
 * library when the class initializes, and every native method below depends on that load. A string
 * map is installed either from a file path or, through initializeJsonPack, from a bundled asset
 * read into a string. fromJson and toJson with the map flag set use that map, and freeMap releases
 * it.
 */
package com.galteria.communication.messages;

import android.content.res.AssetManager;

import com.galteria.util.ALog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class JsonSuperPackAPI
{
	public final static String TAG = "JsonSuperPackAPI";
	
	/**
	 * Map-type codes passed to the native loaders.
	 */
	public final static int STRINGMAP_TYPE_TEXT = 0;
	public final static int STRINGMAP_TYPE_JSON = 1;

	static
	{
		System.loadLibrary("JsonSuperPack");
	}

	private static native int    loadStringMap(String fileName, int mapType);
	private static native int    setStringMap(String mapString, int mapLength, int mapType);
	private static native void   freeStringMap();

	private static native int    getMapVersion();

	private static native boolean msgpackIsValid(byte[] packedObject);
	private static native byte[]  jsonToMsgpack(String jsonString, boolean autoMap);
	private static native String  msgpackToJson(byte[] packedObject, boolean autoUnmap);

	/**
	 * Reads the whole stream line by line using the platform default charset and ends every line,
	 * the last one included, with a single newline. CRLF input therefore comes back as LF, and the
	 * result can be one character longer than the file. Closing the reader also closes the stream.
	 */
	private String convertStreamToString(java.io.InputStream is) throws IOException
	{
		BufferedReader r = new BufferedReader(new InputStreamReader(is));
		StringBuilder total = new StringBuilder();

		String line;
		while ((line = r.readLine()) != null) 
		{
			total.append(line).append("\n");
		}
		
		r.close();

		return total.toString();
	}

	// This method presupposes an oliostrmap.json file packaged into the APK at /assets
	public void initializeJsonPack(AssetManager am) 
	{
		InputStream is = null;
		try
		{
			is = am.open("oliostrmap.json");
			String jsonString = convertStreamToString(is);

			// The character count of the string is passed as the map length, and the status code
			// that setMap returns is not checked here.
			setMap(jsonString, jsonString.length(), JsonSuperPackAPI.STRINGMAP_TYPE_JSON);

		}
		catch (IOException e)
		{
			ALog.e("exception ", e);
		}
		finally
		{
			if(is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					ALog.e("Couldn't close the map file");
				}
			}
		}
	}

	public int loadMap(String fileName, int mapType)
	{
		return loadStringMap(fileName, mapType);
	}

	public int setMap(String mapJsonStr, int mapLength, int mapType)
	{
		return setStringMap(mapJsonStr, mapLength, mapType);
	}

	public void freeMap()
	{
		freeStringMap();
	}

	// returns the version of the loaded string map
	public int mapVersion()
	{
		return getMapVersion();
	}

	public boolean isSuperPack(byte[] data)
	{
		return msgpackIsValid(data);
	}

	// set autoMap to true if you want to use a map to encode strings
	public byte[] fromJson(String jsonString, boolean autoMap)
	{
		return jsonToMsgpack(jsonString, autoMap);
	}

	// set autoUnmap to true if you want to use a map to decode strings
	public String toJson(byte[] packedObject, boolean autoUnmap)
	{
		return msgpackToJson(packedObject, autoUnmap);
	}

}
