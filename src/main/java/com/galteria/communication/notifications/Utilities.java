package com.galteria.communication.notifications;

import com.galteria.util.ALog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utilities
{
    /**
     * Check equality with two object which work with null objects
     * @param a object to compare
     * @param b object to compare
     * @return true if a = b, false otherwise
     */
    public static boolean equals(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Concatenate arrays
     * @param arrays the arrays to concatenate
     * @return the new array
     */
    public static byte[] concatenateArrays(byte[]... arrays)
    {
        byte[] newarray;
        int count = 0;
        for (int i = 0; i < arrays.length; i++)
        {
            count += arrays[i].length;
        }
        newarray = new byte[count];
        count = 0;
        for (int i = 0; i < arrays.length; i++)
        {
            System.arraycopy(arrays[i], 0, newarray, count, arrays[i].length);
            count += arrays[i].length;
        }
        return newarray;
    }

    /**
     * Encode an object using serialization
     * @param object object to serialize
     * @param <T> type
     * @return encoded object serialized
     */
    public static <T> byte[] encodeWithSerialization(T object)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutput out = null;
        byte[] objBytes = null;
        try
        {
            out = new ObjectOutputStream(bos);
            out.writeObject(object);
            objBytes = bos.toByteArray();
        }
        catch (IOException e)
        {
            ALog.e("Cannot serialize object", e);
        }
        finally
        {
            try
            {
                if (out != null)
                {
                    out.close();
                }
            }
            catch (IOException e)
            {
                // ignore close exception
            }
            try
            {
                bos.close();
            }
            catch (IOException e)
            {
                // ignore close exception
            }
        }
        return objBytes;
    }

    /**
     * Decodes the byte array into a Java Object.
     *
     * @param bytes
     * the byte array
     * @return the original Java object
     */
    public static Object decode(byte[] bytes)
    {
        Object obj = null;
        if (bytes == null)
        {
            return null;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInput in = null;
        try
        {
            in = new ObjectInputStream(bis);
            obj = in.readObject();
        }
        catch (IOException e)
        {
            ALog.e("IOException decoding an object", e);
        }
        catch (ClassNotFoundException e)
        {
            ALog.e("ClassNotFoundException decoding an object", e);
        }
        catch (IllegalArgumentException e)
        {
            ALog.e("Illegal Argument Exception", e);
        }
        catch (Exception e)
        {
            ALog.e("General exception when decoding object", e);
        }
        finally
        {
            try
            {
                bis.close();
            }
            catch (IOException ex)
            {
                // ignore close exception
            }
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (IOException ex)
            {
                // ignore close exception
            }
        }
        return obj;
    }
    /**
     * Return a string of hex values, each byte as {XX}, from an array of bytes
     * @param bytes array of bytes to convert
     * @return the string value
     */
    public static String byteArrayToString(byte[] bytes)
    {
        String str;
        if (bytes == null)
        {
            str = "";
        }
        else
        {
            StringBuilder stringBuilder = new StringBuilder(2 * bytes.length);
            for (byte aByte : bytes)
            {
                stringBuilder.append(String.format("{%02X}", aByte));
            }
            str = stringBuilder.toString();
        }
        return str;
    }

    /**
     * Converts a hexadecimal string into byte array (e.g. {@code 6A1B} ->
     * {@code (byte) {0x6A, 0x1B}}).
     *
     * @param str
     * the string to convert
     *
     * @return the byte
     */
    public static byte[] hexStringToByteArray(String str)
    {
        byte[] res;
        int len = str.length();
        res = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
        {
            res[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(
                    str.charAt(i + 1), 16));
        }
        return res;
    }

    private static final SimpleDateFormat sAncsSimpleDateFormat = new SimpleDateFormat(
            "yyyyMMdd'T'HHmmss", Locale.getDefault());

    public static Date parseANCSDate(String dateString)
    {
        try
        {
            return sAncsSimpleDateFormat.parse(dateString);
        }
        catch (ParseException e)
        {
            ALog.e("Couldn't parse date");
            return null;
        }
    }

    public static String formatANCSDate(Date date)
    {
        return date != null ? sAncsSimpleDateFormat.format(date) : null;
    }
}
