/*
 * Reads, writes, checks and deletes named files in the app's private files directory through the
 * given Context. Every method accepts a null Context and then does nothing, returning null or
 * false where a value is expected. I/O errors are logged as warnings rather than thrown, so
 * callers see only null, false or no effect.
 */
package com.meldelix.sdk.economy.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    private static final String LOG_TAG = FileUtils.class.getSimpleName();

    /**
     * Replaces any existing content, since MODE_PRIVATE is used without append, and encodes with
     * the platform default charset to match the decode in readFromFile. A null data argument
     * throws an uncaught NullPointerException.
     */
    public static void writeToFile(String fileName, String data, Context context) {
        if (context != null) {
            FileOutputStream fos = null;
            try {
                fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                fos.write(data.getBytes());
            } catch (IOException e) {
                EconomyLog.w(LOG_TAG, "Could not write to file: " + fileName);
            } finally {
                if (fos != null) {
                    try {
                        // Close failures are ignored without any log.
                        fos.close();
                    } catch (IOException e) {

                    }
                }
            }
        }
    }
    
    /**
     * Returns the whole file as one string. It returns null for a null Context, for a missing file
     * (openFileInput throws FileNotFoundException, an IOException) or for any read error.
     */
    public static String readFromFile(String fileName, Context context) {
        if (context != null) {
            FileInputStream fis = null;
            try {
                fis = context.openFileInput(fileName);
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int size;

                while ((size = fis.read(buffer)) != -1) {
                    // Chunks are collected as raw bytes and decoded once at the end with the
                    // platform default charset, so multi-byte characters stay intact.
                    data.write(buffer, 0, size);
                }

                return data.toString();
            } catch (IOException e) {
                EconomyLog.w(LOG_TAG, "Could not read from file: " + fileName);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {

                    }
                }
            }
        }

        return null;
    }
    
    /**
     * Returns true only when the file existed and File.delete succeeded. A missing file returns
     * false without any delete attempt.
     */
    public static boolean removeFile(String fileName, Context context) {
        if (context != null) {
            File dir = context.getFilesDir();
            File file = new File(dir, fileName);
            if (fileExists(fileName, context)) {
            	return file.delete();
            }
        }
        return false;
    }

    /**
     * Checks the getFilesDir directory, which is where openFileInput and openFileOutput keep their
     * files.
     */
    public static boolean fileExists(String fileName, Context context) {
        if (context != null) {
            File dir = context.getFilesDir();
            File file = new File(dir, fileName);
            return file.exists();
        }

        return false;
    }
}
