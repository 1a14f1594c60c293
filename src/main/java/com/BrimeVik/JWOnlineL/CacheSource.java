/*
 * Declares the lookups by which callers query an entry's status and progress by its URI, plus a
 * callback for status changes.
 */
package com.BrimeVik.JWOnlineL;

/**
 * Answers the cache status and playback progress of an entry, by its URI.
 */
public interface CacheSource
{
   CacheItem.CacheStatus getStatus(String uri);

   int getProgress(String uri);

   interface StatusListener
   {
      // file is the URI key of the entry whose status changed
      void onStatusChanged(String file, CacheItem.CacheStatus status);
   }
}
