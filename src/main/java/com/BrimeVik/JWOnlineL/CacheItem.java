/*
 * Holds an immutable snapshot of one audio cache entry, pairing its key with a keep flag and a
 * status from the CacheStatus enum. Each status carries a string resource id and turns it into
 * display text only when asked, through a Context, so the enum itself holds no text.
 */
package com.BrimeVik.JWOnlineL;

import android.content.Context;

/**
 * A snapshot of one entry of the audio cache: the entry's key, whether its file is kept
 * (downloaded or pinned) and its status.
 */
public class CacheItem
{
   // the statuses an entry passes through, each with a label for the screens
   public enum CacheStatus
   {
      NONE(R.string.cache_status_none),
      READY(R.string.cache_status_ready),
      QUEUED(R.string.cache_status_queued),
      DOWNLOADING(R.string.cache_status_downloading),
      DOWNLOADED(R.string.cache_status_downloaded),
      STREAMING(R.string.cache_status_streaming),
      PLAYING(R.string.cache_status_playing),
      PAUSED(R.string.cache_status_paused),
      STOPPED(R.string.cache_status_stopped),
      CANCELLED(R.string.cache_status_cancelled),
      ERROR(R.string.cache_status_error);

      private final int labelId;

      CacheStatus(int labelId)
      {
         this.labelId = labelId;
      }

      /**
       * The resource id is resolved at call time, so the label comes from the resources of
       * whichever context is passed in.
       */
      public CharSequence getLabel(Context context)
      {
         return context.getText(this.labelId);
      }
   }

   // true while the entry's downloaded file is kept in the cache
   public final boolean pinned;

   // the key of the entry, the URI its file was downloaded from
   public final String fileName;

   public final CacheStatus status;

   /**
    * Package-private, so only code of this package builds items; all three fields are final, so an
    * item never changes once built.
    */
   CacheItem(String fileName, boolean pinned, CacheStatus status)
   {
      this.fileName = fileName;
      this.pinned = pinned;
      this.status = status;
   }

   // the item for a key the cache does not hold
   public static CacheItem empty()
   {
      return new CacheItem("", false, CacheStatus.NONE);
   }
}
