/*
 * TrackInfoTask whose background step reads tags from uris[0] with MediaMetadataRetriever. It
 * returns a TrackInfo, or null when the read fails. TrackInfoTask.onPostExecute then turns that
 * into the callback's value or into PlaylistResult.empty() for a listener.
 */
package com.BrimeVik.JWOnlineL;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

// Reads the artist, album and year of an item by its URI: a web address or a file path.
public class RemoteLoadTask extends TrackInfoTask<String> {

   public RemoteLoadTask(MetadataFetchTask.ResultListener listener) {
      super(listener);
   }

   public RemoteLoadTask(TrackInfoCallback callback) {
      super(callback);
   }

   @Override
   protected Object doInBackground(String... uris) {
      String uri = uris[0];
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         if (uri.startsWith("http://") || uri.startsWith("https://"))
            retriever.setDataSource(uri, new HashMap<String, String>());
         else
            retriever.setDataSource(uri);
         return readTrackInfo(retriever);
      }
      catch (RuntimeException e) {
         // A file the retriever cannot read has no tags.
         return null;
      }
      finally {
         // The retriever is released on success and failure alike.
         release(retriever);
      }
   }
}
