package com.meldelix.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Small file helpers for files outside the app's private storage.
 */
public class FileUtils {
  private static final String TAG = FileUtils.class.getSimpleName();

  /** The file's text (UTF-8), or null when it is missing or unreadable. */
  public static String readTextFile(File file) {
    // False for a directory too, so a directory also gives null.
    if (!file.isFile()) {
      return null;
    }
    StringBuilder text = new StringBuilder();
    InputStreamReader reader = null;
    try {
      // The reader is closed in finally on success and on failure alike; a read that fails part
      // way gives null, not partial text.
      reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
      char[] buffer = new char[1024];
      int n;
      while ((n = reader.read(buffer)) != -1) {
        text.append(buffer, 0, n);
      }
      return text.toString();
    } catch (IOException e) {
      Log.e(TAG, "Could not read " + file + ": " + e.getMessage());
      return null;
    } finally {
      close(reader);
    }
  }

  /** Makes dir/sub and its parents; true when it exists afterwards. */
  public static boolean createDirectories(File dir, String sub) {
    File path = new File(dir, sub);
    // isDirectory comes first because mkdirs returns false for a directory that already exists. A
    // plain file at the path gives false.
    return path.isDirectory() || path.mkdirs();
  }

  /** Writes data to dir/name, appending or replacing; true on success. */
  public static boolean saveToFile(File dir, String name, byte[] data, boolean append) {
    FileOutputStream out = null;
    try {
      // append false truncates an existing file. dir must already exist, or the open fails and
      // false is returned.
      out = new FileOutputStream(new File(dir, name), append);
      out.write(data);
      return true;
    } catch (IOException e) {
      Log.e(TAG, "Could not write " + name + ": " + e.getMessage());
      return false;
    } finally {
      // A failing close is ignored, so true stands once write returned.
      close(out);
    }
  }

  private static void close(java.io.Closeable c) {
    if (c != null) {
      try {
        c.close();
      } catch (IOException e) {
        // nothing to do
      }
    }
  }
}
