package com.galteria.communication.filetransfer;

import com.galteria.util.ALog;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for transfers and updates: hashing, copying and deleting files and directories.
 */
public class Utilities {

    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Returns the MD5 of the bytes as 32 lowercase hex characters, the form FileHash.md5 gives for
     * a file.
     */
    public static String md5Hash(byte[] bytes) {
        return DigestUtils.md5Hex(bytes);
    }

    /**
     * Copies everything left in the input to the output. Neither stream is closed.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    /**
     * Returns true only when the file existed and was deleted.
     */
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        boolean deleted = file.delete();
        if (!deleted) {
            ALog.w("Could not delete file: %s", filePath);
        }
        return deleted;
    }

    /**
     * Deletes everything inside the directory and keeps the directory itself. Returns false when
     * the path is not a directory or anything in it could not be deleted.
     */
    public static boolean clearDirectory(String directoryPath) {
        File[] children = new File(directoryPath).listFiles();
        if (children == null) {
            ALog.w("Not a directory: %s", directoryPath);
            return false;
        }
        boolean cleared = true;
        for (File child : children) {
            if (child.isDirectory()) {
                cleared &= deleteDirectory(child.getPath());
            } else {
                cleared &= child.delete();
            }
        }
        return cleared;
    }

    /**
     * Deletes the directory with everything in it. Returns true only when it existed and is gone.
     */
    public static boolean deleteDirectory(String directoryPath) {
        File directory = new File(directoryPath);
        if (!directory.isDirectory()) {
            return false;
        }
        return clearDirectory(directoryPath) && directory.delete();
    }
}
