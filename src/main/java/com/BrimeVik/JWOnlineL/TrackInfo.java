/*
 * Plain mutable holder, filled by TrackInfoTask.readTrackInfo with one field per tag.
 */
package com.BrimeVik.JWOnlineL;

// The tags read from an audio file; a tag the file lacks is null.
public class TrackInfo {
   public String artist;
   public String album;
   public String year;
}
