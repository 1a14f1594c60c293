/*
 * Subclasses do the read in doInBackground and return an Object. onPostExecute sorts that Object
 * by type for the receiver the constructor set. Each constructor sets exactly one of
 * resultListener and trackInfoCallback, so only one receiver ever hears back. RemoteLoadTask uses
 * the static helpers readTrackInfo and release.
 */
package com.BrimeVik.JWOnlineL;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info lookups, so a screen can hold and cancel whichever one runs. The result
 * reaches the listener or callback on the main thread; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {
   private final MetadataFetchTask.ResultListener resultListener;
   private final TrackInfoCallback trackInfoCallback;

   TrackInfoTask(MetadataFetchTask.ResultListener resultListener) {
      this.resultListener = resultListener;
      this.trackInfoCallback = null;
   }

   TrackInfoTask(TrackInfoCallback trackInfoCallback) {
      this.resultListener = null;
      this.trackInfoCallback = trackInfoCallback;
   }

   // Reads the tags of the source set on the retriever.
   static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
      TrackInfo info = new TrackInfo();
      // extractMetadata returns null for a missing key, which is how a TrackInfo field ends up
      // null.
      info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      return info;
   }

   static void release(MediaMetadataRetriever retriever) {
      try {
         retriever.release();
      }
      catch (Exception e) {
         // Nothing is left to free.
      }
   }

   // A listener gets stream metadata, or PlaylistResult.empty() when the task read none.
   @Override
   protected void onPostExecute(Object result) {
      // A result of the wrong type counts as nothing read. A TrackInfo sent to a listener becomes
      // PlaylistResult.empty(), and a PlaylistResult sent to a callback becomes null.
      if (resultListener != null)
         resultListener.onResult((result instanceof PlaylistResult) ? (PlaylistResult) result : PlaylistResult.empty());
      if (trackInfoCallback != null)
         trackInfoCallback.onTrackInfo((result instanceof TrackInfo) ? (TrackInfo) result : null);
   }
}
