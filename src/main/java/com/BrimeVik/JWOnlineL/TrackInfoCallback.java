/*
 * Podcast33681_TrackInfoLoadCallback implements this and shows empty fields for a null result.
 */
package com.BrimeVik.JWOnlineL;

// Gets the tags an AssetLoadTask or RemoteLoadTask read, on the main thread; null when none could be read.
public interface TrackInfoCallback {
   void onTrackInfo(TrackInfo trackInfo);
}
