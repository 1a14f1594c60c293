/*
 * Holds one parsed status line from a stream server. parse splits the trimmed text on its first
 * six commas into six integers and a song title, and empty() hands out the one shared instance
 * that stands for no metadata.
 */
package com.BrimeVik.JWOnlineL;

/**
 * The status a Shoutcast server reports for its stream on its 7.html page: the body holds
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song
 * title".
 */
public class PlaylistResult {
   /**
    * Built once with every count 0 and an empty title. Being the only such instance is what lets
    * callers tell it apart by reference.
    */
   private static final PlaylistResult EMPTY = new PlaylistResult();

   public int currentListeners;
   // 1 while the source is connected, 0 otherwise.
   public int serverStatus;
   public int peakListeners;
   public int maxListeners;
   public int uniqueListeners;
   public int bitrate;
   private String songTitle = "";

   // "No metadata"; callers compare with it by reference.
   public static PlaylistResult empty() {
      return EMPTY;
   }

   // Null when the text is not the seven fields; the song title may itself hold commas.
   static PlaylistResult parse(String body) {
      // body must not be null, since trim is called on it. The limit of 7 keeps commas in the
      // title: "3,1,10,100,5,128,Artist, Live" gives seven fields, the last being "Artist, Live".
      String[] fields = body.trim().split(",", 7);
      if (fields.length < 6)
         return null;
      PlaylistResult result = new PlaylistResult();
      try {
         result.currentListeners = Integer.parseInt(fields[0].trim());
         result.serverStatus = Integer.parseInt(fields[1].trim());
         result.peakListeners = Integer.parseInt(fields[2].trim());
         result.maxListeners = Integer.parseInt(fields[3].trim());
         result.uniqueListeners = Integer.parseInt(fields[4].trim());
         result.bitrate = Integer.parseInt(fields[5].trim());
      }
      catch (NumberFormatException e) {
         // One field that is not an integer, such as the empty second field of "3,,10,100,5,128",
         // rejects the whole text.
         return null;
      }
      // Exactly six fields are also accepted, and the title then stays empty.
      result.songTitle = (fields.length > 6) ? fields[6].trim() : "";
      return result;
   }

   // Empty when the server names no song.
   public String getSongTitle() {
      return songTitle;
   }
}
