/*
 * Computes a file's MD5 digest with Commons Codec and returns it as 32 lowercase hex characters,
 * or null when the file is missing or can't be read.
 */
package com.galteria.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class FileHash {
    public static String md5(File file) {

        String hash = null;
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);
            hash = new String(Hex.encodeHex(DigestUtils.md5(fis)));
        } catch (FileNotFoundException e) {
            ALog.d("Unable to find file to perform md5 hash", e);
        } catch (IOException e) {
            ALog.d("IOException peforming hash of file", e);
        } finally {
            // The stream is closed in every outcome once it was opened; an error while closing is
            // ignored and leaves the returned hash unchanged.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return hash;
    }
}
