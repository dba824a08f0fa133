package com.meldelix.core.localstorage.fileaccess;

import android.content.Context;

import com.meldelix.core.util.FileUtils;
import com.meldelix.core.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * File access below the app's storage roots. Paths such as "/patch/a.png" are relative to the root
 * of the given FileType; "/" is the root itself.
 */
public class FileAccess {
  private static final String LOG_TAG = "FileAccess";
  /**
   * Copy buffer for stream writes: 8 KiB per read.
   */
  private static final int BUFFER_SIZE = 8192;

  /** The storage roots: files and cache folders, internal or external. */
  public enum FileType {
    INTERNAL, EXTERNAL, INTERNAL_CACHE, EXTERNAL_CACHE
  }

  /**
   * Null until init(); until then every call finds no root and returns null or false.
   */
  private Context mContext;

  public void init(Context aContext) {
    mContext = aContext;
  }

  /**
   * Also null when the platform reports no external storage for the EXTERNAL types.
   */
  private File getRoot(FileType aType) {
    if (mContext == null) {
      Log.e(LOG_TAG, "FileAccess used before init");
      return null;
    }
    switch (aType) {
      case EXTERNAL:
        return mContext.getExternalFilesDir(null);
      case INTERNAL_CACHE:
        return mContext.getCacheDir();
      case EXTERNAL_CACHE:
        return mContext.getExternalCacheDir();
      // INTERNAL is handled here.
      default:
        return mContext.getFilesDir();
    }
  }

  /** The file at aPath below the root of aType, or null when that root is not available. */
  public File getFileObject(String aPath, FileType aType) {
    File root = getRoot(aType);
    // A null path is treated like a missing root, so callers get null or false instead of an
    // exception.
    if (root == null || aPath == null) {
      return null;
    }
    // Built from one string so that the path is normalized: "/" gives the root itself.
    return new File(root.getPath() + File.separator + aPath);
  }

  public boolean saveToFile(String aPath, String aText, FileType aType) {
    // Returns before the file is opened, so an existing file is left as it was.
    if (aText == null) {
      return false;
    }
    try {
      return write(aPath, aText.getBytes("UTF-8"), null, aType);
    } catch (IOException e) {
      Log.e(LOG_TAG, "Unable to save " + aPath + ": " + e.getMessage());
      return false;
    }
  }

  /** Writes the whole stream to aPath and closes it. */
  public boolean saveToFile(String aPath, InputStream aInput, FileType aType) {
    // The stream is closed in every case below, whether the write succeeds or not.
    if (aInput == null) {
      return false;
    }
    try {
      return write(aPath, null, aInput, aType);
    } catch (IOException e) {
      Log.e(LOG_TAG, "Unable to save " + aPath + ": " + e.getMessage());
      return false;
    } finally {
      try {
        aInput.close();
      } catch (IOException e) {
        Log.w(LOG_TAG, "Unable to close input for " + aPath);
      }
    }
  }

  private boolean write(String aPath, byte[] aBytes, InputStream aInput, FileType aType) throws IOException {
    File file = getFileObject(aPath, aType);
    if (file == null || !makeParent(file)) {
      return false;
    }
    // Truncates an existing file; a copy that fails partway leaves a partial file.
    OutputStream out = new FileOutputStream(file);
    try {
      if (aBytes != null) {
        out.write(aBytes);
      } else {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = aInput.read(buffer)) != -1) {
          out.write(buffer, 0, read);
        }
      }
    } finally {
      // Closes even when writing throws. The IOException still reaches saveToFile, which logs it
      // and returns false.
      out.close();
    }
    return true;
  }

  /** The file's text (UTF-8), or null when it can't be read. */
  public String readFileText(String aPath, FileType aType) {
    File file = getFileObject(aPath, aType);
    return file != null ? FileUtils.readTextFile(file) : null;
  }

  public boolean writeObject(String aPath, Object aObject, FileType aType) {
    File file = getFileObject(aPath, aType);
    if (file == null || !makeParent(file)) {
      return false;
    }
    try {
      // The file is created or truncated before writeObject runs. A NotSerializableException is an
      // IOException, so it returns false but leaves that file behind.
      ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
      try {
        out.writeObject(aObject);
      } finally {
        out.close();
      }
      return true;
    } catch (IOException e) {
      Log.e(LOG_TAG, "Unable to write object to " + aPath + ": " + e.getMessage());
      return false;
    }
  }

  /** The object written to aPath, or null when there is none or it can't be read. */
  public Object readObject(String aPath, FileType aType) {
    File file = getFileObject(aPath, aType);
    // A missing path or a folder returns null without logging.
    if (file == null || !file.isFile()) {
      return null;
    }
    try {
      ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
      try {
        return in.readObject();
      } finally {
        in.close();
      }
    } catch (IOException | ClassNotFoundException e) {
      Log.e(LOG_TAG, "Unable to read object from " + aPath + ": " + e.getMessage());
      return null;
    }
  }

  /**
   * Deletes a file, or a folder (with its contents when aRecursive is true).
   *
   * @return true when nothing is left at aPath
   */
  public boolean delete(String aPath, FileType aType, boolean aRecursive) {
    File file = getFileObject(aPath, aType);
    if (file == null) {
      return false;
    }
    // Individual delete failures are ignored; the existence check decides the result. A missing
    // path gives true, and a non-empty folder without aRecursive gives false.
    deleteFile(file, aRecursive);
    return !file.exists();
  }

  private void deleteFile(File aFile, boolean aRecursive) {
    if (aRecursive && aFile.isDirectory()) {
      // listFiles() returns null on an I/O error. The children then stay, so the folder's own
      // delete fails.
      File[] children = aFile.listFiles();
      if (children != null) {
        for (File child : children) {
          deleteFile(child, true);
        }
      }
    }
    aFile.delete();
  }

  /** Moves aFrom to aTo, replacing an existing aTo only when aOverwrite is true. */
  public boolean moveFile(String aFrom, String aTo, boolean aOverwrite, FileType aType) {
    File from = getFileObject(aFrom, aType);
    File to = getFileObject(aTo, aType);
    if (from == null || to == null || !from.exists()) {
      return false;
    }
    // The target goes first. If renameTo then fails, aTo stays deleted and aFrom stays in place.
    if (to.exists()) {
      // delete() fails for a non-empty folder, so such a target is never replaced.
      if (!aOverwrite || !to.delete()) {
        return false;
      }
    }
    if (!makeParent(to)) {
      return false;
    }
    // Both paths are under the same aType root, which keeps the rename on one file system.
    return from.renameTo(to);
  }

  /**
   * A file with no parent needs no folder.
   */
  private static boolean makeParent(File aFile) {
    File parent = aFile.getParentFile();
    // mkdirs() fails when another thread has just made the folder, so isDirectory() decides.
    return parent == null || parent.mkdirs() || parent.isDirectory();
  }
}
