package com.BrimeVik.JWOnlineL;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service.
 */
public class AudioService extends Service {
   public enum PlayerState { Playing, Paused, Stopped, Preparing }

   public static void onPlaylistLoaded(Playlist playlist) {
   }

   public static void onPlaylistExpanded(Playlist playlist) {
   }

   @Override
   public IBinder onBind(Intent intent) {
      return new ServiceBinder<AudioService>(this);
   }
}
