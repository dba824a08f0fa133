/*
 * Holds one FileAccess for the whole process, which needs init with a Context before use.
 */
package com.meldelix.core.localstorage;

import com.meldelix.core.localstorage.fileaccess.FileAccess;

/** The program's local storage helpers. */
public enum LocalStorage {
  INSTANCE;

  private final FileAccess mFileAccess = new FileAccess();

  public FileAccess getFileAccessManager() {
    return mFileAccess;
  }
}
