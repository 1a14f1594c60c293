/*
 * Reads an asset's tags in the background from the first descriptor given to execute. It uses the
 * platform MediaMetadataRetriever and returns the superclass's readTrackInfo result, or null.
 */
package com.BrimeVik.JWOnlineL;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads the artist, album and year of an asset; the descriptor is closed afterwards.
public class AssetLoadTask extends TrackInfoTask<AssetFileDescriptor> {

   public AssetLoadTask(MetadataFetchTask.ResultListener listener) {
      super(listener);
   }

   public AssetLoadTask(TrackInfoCallback callback) {
      super(callback);
   }

   @Override
   protected Object doInBackground(AssetFileDescriptor... descriptors) {
      AssetFileDescriptor afd = descriptors[0];
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         // The offset and length are needed because an asset's descriptor points into the packed
         // APK rather than at a file of its own.
         retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
         return readTrackInfo(retriever);
      }
      catch (RuntimeException e) {
         // A file the retriever cannot read has no tags.
         return null;
      }
      finally {
         // The retriever and the descriptor are both released on every path, including when
         // setDataSource throws.
         release(retriever);
         try {
            afd.close();
         }
         catch (IOException e) {
            // Already closed.
         }
      }
   }
}
