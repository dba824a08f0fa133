package com.meldelix.sdk.economy.core;

import android.os.Environment;

/**
 * Storage locations the API can use.
 */
public class PathSpec
{
   public static enum StorageType
   {
      EXTERNAL;

      /**
       * @return true when the storage is mounted, even read-only
       */
      public boolean isAvailable()
      {
         // The state is read on each call, so the answer can change between calls.
         String state = Environment.getExternalStorageState();
         return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
      }

      /**
       * @return true when the storage is mounted for writing
       */
      public boolean isWritable()
      {
         // Read-only media give false here, though isAvailable returns true for them.
         return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
      }
   }
}
