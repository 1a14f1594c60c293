/*
 * Each call asks Environment.getExternalStorageState again, so the results follow mounts and
 * unmounts. Reading accepts MEDIA_MOUNTED or MEDIA_MOUNTED_READ_ONLY, while writing, and so
 * downloading, needs MEDIA_MOUNTED alone. canDownload only forwards to isExternalAvailable.
 */
package com.BrimeVik.JWOnlineL;

import android.os.Environment;

/**
 * State of the external storage that holds the downloaded audio files.
 */
public class StorageUtils
{
   // true when the storage can be read, even if it cannot be written
   public static boolean isStorageMounted()
   {
      String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
   }

   // true when the storage of the download cache can be written
   public static boolean isExternalAvailable()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   // true when a download can be stored, which needs writable cache storage
   public static boolean canDownload()
   {
      return isExternalAvailable();
   }
}
