/*
 * A parcelable track record. Playlists hold it, the playback service uses matches to tell whether
 * a track is already loaded, and its Type chooses where the data comes from. writeToParcel and the
 * Parcel constructor handle the eight fields in the same fixed order, with the type written as its
 * enum name.
 */
package com.BrimeVik.JWOnlineL;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its media URI (also the cache key), the text shown for it, its
 * duration in seconds and its kind. Screens keep it in saved state and put it in intents.
 */
public class AudioItem implements Parcelable {
   // The kind of a track decides how it is played: a live stream is never cached, an asset is
   // opened from the app's assets, a local file from storage, and a remote file may be downloaded.
   public enum Type {
      LIVE_STREAM, ASSET, LOCAL_FILE, REMOTE_FILE;

      public boolean isLiveStream() {
         return this == LIVE_STREAM;
      }
   }

   public String uri;
   public String title;
   public String artist;
   public String album;
   // As given by the source, e.g. an RSS pubDate; DateParser reads it.
   public String date;
   public String description;
   // In seconds, 0 when unknown.
   public int duration;
   public Type type;

   public AudioItem(String uri, String title, Type type) {
      this.uri = uri;
      this.title = title;
      this.type = type;
   }

   protected AudioItem(Parcel in) {
      uri = in.readString();
      title = in.readString();
      artist = in.readString();
      album = in.readString();
      date = in.readString();
      description = in.readString();
      duration = in.readInt();
      // Fields are read in exactly the order writeToParcel writes them, so a new field must be
      // added at the same place in both.
      type = Type.valueOf(in.readString());
   }

   // "No item": it matches no real track.
   public static AudioItem empty() {
      // The URI and title are empty, so the item never matches a track whose URI or title is
      // non-empty.
      return new AudioItem("", "", Type.REMOTE_FILE);
   }

   // Two items are the same when both are null or they match.
   public static boolean areSame(AudioItem a, AudioItem b) {
      // Identity covers two nulls. A null and a non-null item are never the same, because
      // matches(null) is false.
      return a == b || (a != null && a.matches(b));
   }

   // Same media URI and same title.
   public boolean matches(AudioItem other) {
      // Artist, album, date, duration and type are ignored, so two copies with the same URI and
      // title match whatever their other fields hold.
      return other != null && equal(uri, other.uri) && equal(title, other.title);
   }

   public boolean isLiveStream() {
      return type.isLiveStream();
   }

   public boolean isAsset() {
      return type == Type.ASSET;
   }

   public boolean isLocalFile() {
      return type == Type.LOCAL_FILE;
   }

   public boolean isDownloadable() {
      return type == Type.REMOTE_FILE;
   }

   private static boolean equal(String a, String b) {
      // Null-safe: two null strings are equal, but null and "" are not.
      return a == null ? b == null : a.equals(b);
   }

   @Override
   public int describeContents() {
      // No file descriptors are written, so no flags are returned.
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeString(uri);
      out.writeString(title);
      out.writeString(artist);
      out.writeString(album);
      out.writeString(date);
      out.writeString(description);
      out.writeInt(duration);
      out.writeString(type.name());
   }

   /**
    * The framework uses this to rebuild items from parcels in saved state and intents.
    */
   public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
      @Override
      public AudioItem createFromParcel(Parcel in) {
         return new AudioItem(in);
      }

      @Override
      public AudioItem[] newArray(int size) {
         return new AudioItem[size];
      }
   };
}
