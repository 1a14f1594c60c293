/*
 * Tests the four per-podcast playlist managers through the intents and static methods the screens
 * use. The managers are separate classes with the same static API, so they are reached by
 * reflection through `call`. `send` registers a local receiver for the five broadcast actions,
 * starts one action, settles and returns the broadcasts in order as "ACTION:STATUS". Expand
 * requests first set a seed playlist, then point the manager at the podcast's track resources.
 * Load requests give a file name and a maximum age. The tests cover expanding and saving, loading
 * by age, an unreachable feed host, statuses stored in shared preferences, and a play intent that
 * waits for an expansion.
 */
package com.BrimeVik.JWOnlineL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The four playlist managers, driven by the intents the podcast screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
   /**
    * All managers read their extras under this one prefix; only the action names carry the
    * podcast.
    */
   private static final String EXTRA = "com.BrimeVik.JWOnlineL.PlaylistManager.extra.";
   /**
    * `podcast()` takes the first 12 characters of each name, e.g. "Podcast33675".
    */
   private static final Class<?>[] MANAGERS = { Podcast33675_PlaylistManager.class,
         Podcast33678_PlaylistManager.class, Podcast33681_PlaylistManager.class, Podcast33682_PlaylistManager.class };

   private Application app;

   @Before
   public void setUp() {
      app = RuntimeEnvironment.getApplication();
      // No bound services are needed, only the feed server and player setup.
      Host.install();
   }

   @Test
   public void expandFetchesTheFeedAndSaves() throws Exception {
      for (Class<?> manager : MANAGERS) {
         // `expand` asks to save after expanding, so the expanded broadcast must come before the
         // saved one, with no status on either.
         assertEquals(manager.getSimpleName(), Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), expand(manager));
         Playlist playlist = (Playlist) call(manager, "getCurrentPlaylist");
         assertEquals(3, playlist.size());
         // Third item; the lower-cased prefix gives e.g. "podcast33675_3.wav".
         assertTrue(playlist.getUri(2).endsWith(podcast(manager).toLowerCase() + "_3.wav"));
         // Same file name that `expandRequest` passes as `FILENAME`.
         assertTrue(new File(app.getFilesDir(), podcast(manager) + "_playlist.json").isFile());
      }
      Playlist playlist = Podcast33682_PlaylistManager.getCurrentPlaylist();
      // The id is the seed's, built in `expandRequest`: "Podcast33682/..._" plus
      // "Podcast33682".substring(7), i.e. "33682".
      assertEquals("Podcast33682/podcast_playlist_838685_483435_33682", playlist.id);
      assertEquals("Weekly Talks", playlist.title);
      assertEquals("Weekly Talks Team", playlist.author);
      assertEquals("en", playlist.language);
      AudioItem first = playlist.getItem(0);
      assertEquals("Talking at the Table", first.title);
      assertEquals("Why shared meals help families talk.", first.description);
      assertEquals("http://127.0.0.1:18089/podcast33682_1.wav", first.uri);
      assertEquals("Thu, 10 Dec 2026 12:00:00 +0000", first.date);
      assertEquals(2, first.duration);
      assertTrue(first.isDownloadable());
      assertEquals(Arrays.asList("A Day of Rest", "Good Neighbours"), Arrays.asList(playlist.getItem(1).title, playlist.getItem(2).title));
      assertEquals(3, playlist.getItem(2).duration);
   }

   @Test
   public void loadAcceptsOnlyAYoungEnoughFile() throws Exception {
      for (Class<?> manager : MANAGERS) {
         String name = manager.getSimpleName();
         String file = podcast(manager) + "_playlist.json";
         expand(manager);
         List<String> expanded = episodes((Playlist) call(manager, "getCurrentPlaylist"));
         // Clears the manager's playlist so the comparison below sees what was read from the file,
         // not what is left over from the expansion.
         call(manager, "setCurrentPlaylist", (Object) null);
         // The file was just written, so a limit of 86400000 ms accepts it.
         assertEquals(name, Collections.singletonList("PLAYLIST_LOADED"), send(manager, "LOAD", load(file, 86400000L)));
         assertEquals(name, expanded, episodes((Playlist) call(manager, "getCurrentPlaylist")));
         // Ensures the file is older than 1 ms before the next load.
         Thread.sleep(5);
         assertEquals(name, Collections.singletonList("PLAYLIST_NOT_LOADED:STALE"), send(manager, "LOAD", load(file, 1L)));
         // A maximum age of 0 accepts the same file, so 0 means no limit.
         assertEquals(name, Collections.singletonList("PLAYLIST_LOADED"), send(manager, "LOAD", load(file, 0L)));
         assertEquals(name, Collections.singletonList("PLAYLIST_NOT_LOADED:NOT_FOUND"), send(manager, "LOAD", load("none.json", 0L)));
         // An empty name is reported through the ERROR broadcast, unlike a missing file, which
         // gets a not-loaded broadcast.
         assertEquals(name, Collections.singletonList("ERROR:ERROR_LOADING"), send(manager, "LOAD", load("", 0L)));
         // Valid JSON whose items are a number, not a list; the failure arrives as not loaded with
         // `ERROR_LOADING`.
         java.nio.file.Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "{\"timestamp\": 1, \"items\": 2}".getBytes());
         assertEquals(name, Collections.singletonList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), send(manager, "LOAD", load("bad.json", 0L)));
      }
   }

   @Test
   public void expandWithTheFeedHostDownIsAnError() throws Exception {
      // Restored in the finally block so later tests in the same JVM reach the feed server again.
      ProxySelector before = ProxySelector.getDefault();
      // Every connection goes to a loopback port nothing listens on.
      ProxySelector.setDefault(new ProxySelector() {
         @Override
         public List<Proxy> select(URI uri) {
            return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
         }

         @Override
         public void connectFailed(URI uri, SocketAddress address, IOException e) {
         }
      });
      try {
         for (Class<?> manager : MANAGERS) {
            assertEquals(manager.getSimpleName(), Collections.singletonList("ERROR:ERROR_EXPANDING"), expand(manager));
            // The error is also stored and read back through the static `readStatus`, with no
            // service involved.
            assertEquals(PlaylistStatus.ERROR_EXPANDING, call(manager, "readStatus", app));
         }
      } finally {
         ProxySelector.setDefault(before);
      }
   }

   @Test
   public void storedStatusAnswersWithoutAService() throws Exception {
      for (Class<?> manager : MANAGERS) {
         String name = manager.getSimpleName();
         // Nothing is stored yet, so the status is `UNKNOWN`.
         assertEquals(name, PlaylistStatus.UNKNOWN, call(manager, "readStatus", app));
         // Writes straight to the manager's preferences. `EXPANDING` makes all three predicates
         // true, `LOADING` only the loading one, `SAVING` only the saving one.
         storeStatus(manager, PlaylistStatus.EXPANDING);
         assertEquals(name, Arrays.asList(true, true, true), Arrays.asList(call(manager, "isExpanding", app),
               call(manager, "isLoadingOrExpanding", app), call(manager, "isSavingOrExpanding", app)));
         storeStatus(manager, PlaylistStatus.LOADING);
         assertEquals(name, Arrays.asList(false, true, false), Arrays.asList(call(manager, "isExpanding", app),
               call(manager, "isLoadingOrExpanding", app), call(manager, "isSavingOrExpanding", app)));
         storeStatus(manager, PlaylistStatus.SAVING);
         assertEquals(name, Arrays.asList(false, false, true), Arrays.asList(call(manager, "isExpanding", app),
               call(manager, "isLoadingOrExpanding", app), call(manager, "isSavingOrExpanding", app)));
         assertEquals(name, PlaylistStatus.SAVING, call(manager, "readStatus", app));
      }
   }

   @Test
   public void aPlayWaitingForItsPlaylistTakesTheExpandedOne() throws Exception {
      // Created on first use through `Host`, not bound.
      AudioService audio = Host.service(AudioService.class);
      for (Class<?> manager : MANAGERS) {
         // Nothing is saved, so the play's load finds no file; the expansion queued before it
         // hands its playlist to the player.
         String prefix = "com.BrimeVik.JWOnlineL." + podcast(manager) + ".PlaylistManager.action.";
         // Saving is off, so no playlist file exists; this start is queued ahead of the play
         // intent.
         app.startService(new Intent(prefix + "EXPAND", null, app, manager).putExtras(expandRequest(manager, false)));
         Playlist seed = (Playlist) call(manager, "getCurrentPlaylist");
         ((PendingIntent) call(Class.forName("com.BrimeVik.JWOnlineL." + podcast(manager)), "createPlayIntent", app, seed, 1, "", UniqueIdGenerator.nextId())).send();
         // Delivers both starts in queue order, so the expansion runs before the play.
         Host.settle();
         assertEquals(manager.getSimpleName(), 3, audio.getPlaylist().size());
         assertEquals(seed.id, audio.getPlaylist().id);
         // The requested index survives even though the playlist object was replaced.
         assertEquals(1, audio.trackIndex);
      }
   }

   // As a list screen does: hands the manager a seed playlist, then asks it to expand and save.
   private List<String> expand(Class<?> manager) throws Exception {
      // Broadcasts come from `send`; the seed is set inside `expandRequest`.
      return send(manager, "EXPAND", expandRequest(manager, true));
   }

   // Sets the seed playlist and returns the expand request's extras.
   private Intent expandRequest(Class<?> manager, boolean save) throws Exception {
      String podcast = podcast(manager);
      // The seed carries only an id and a detail activity name; its built playlist becomes the
      // manager's current one before the request.
      Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
      seed.id = podcast + "/podcast_playlist_838685_483435_" + podcast.substring(7);
      seed.detailActivity = "com.BrimeVik.JWOnlineL." + podcast + "_Episode";
      call(manager, "setCurrentPlaylist", seed.build());
      Intent extras = new Intent();
      for (String kind : new String[] { "files", "titles", "descriptions", "types" }) {
         // Keys are `FILES_RES_ID`, `TITLES_RES_ID`, `DESCRIPTIONS_RES_ID` and
         // `TRACK_TYPES_RES_ID`. The resources are arrays named like "Podcast33675_track_files",
         // and `getIdentifier` gives 0 for a missing name.
         String key = kind.equals("types") ? "TRACK_TYPES_RES_ID" : kind.toUpperCase() + "_RES_ID";
         extras.putExtra(EXTRA + key, app.getResources().getIdentifier(podcast + "_track_" + kind, "array", app.getPackageName()));
      }
      extras.putExtra(EXTRA + "FILENAME", podcast + "_playlist.json");
      extras.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
      return extras;
   }

   private static Intent load(String file, long maxAge) {
      // The age is passed as a long.
      return new Intent().putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
   }

   // Starts the action with the extras and returns the broadcasts that follow, as "ACTION:STATUS".
   private List<String> send(Class<?> manager, String action, Intent extras) {
      String prefix = "com.BrimeVik.JWOnlineL." + podcast(manager) + ".PlaylistManager.";
      IntentFilter filter = new IntentFilter();
      for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
         filter.addAction(prefix + "broadcast." + name);
      }
      // Lets broadcasts that carry the default category still match this filter.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      List<String> received = new ArrayList<>();
      BroadcastReceiver receiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Cuts the prefix plus "broadcast." (10 characters), leaving e.g. "PLAYLIST_LOADED",
            // then appends ":" and the status when there is one.
            received.add(intent.getAction().substring(prefix.length() + 10) + (status == null ? "" : ":" + status));
         }
      };
      LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
      // Registered before the start and removed after `settle`, so only the broadcasts caused by
      // this one action are collected.
      broadcasts.registerReceiver(receiver, filter);
      app.startService(new Intent(prefix + "action." + action, null, app, manager).putExtras(extras));
      Host.settle();
      broadcasts.unregisterReceiver(receiver);
      return received;
   }

   private static List<String> episodes(Playlist playlist) {
      List<String> episodes = new ArrayList<>();
      for (int i = 0; i < playlist.size(); i++) {
         AudioItem item = playlist.getItem(i);
         // All fields are joined per item, so two playlists can be compared by list equality.
         episodes.add(item.title + "|" + item.uri + "|" + item.date + "|" + item.duration + "|" + item.description + "|" + item.type);
      }
      return episodes;
   }

   private void storeStatus(Class<?> manager, PlaylistStatus status) {
      // Same preferences name and "STATUS" key the managers read; the enum's name is stored, and
      // `commit` writes before the next read.
      app.getSharedPreferences("com.BrimeVik.JWOnlineL." + podcast(manager) + ".PlaylistManager", Context.MODE_PRIVATE)
            .edit().putString("STATUS", status.name()).commit();
   }

   private static String podcast(Class<?> manager) {
      // "Podcast33675_PlaylistManager" gives "Podcast33675".
      return manager.getSimpleName().substring(0, 12);
   }

   private static Object call(Class<?> manager, String name, Object... args) throws Exception {
      for (Method method : manager.getDeclaredMethods()) {
         // Matches only on name and argument count, taking the first such declared method;
         // overloads of equal arity are not told apart.
         if (method.getName().equals(name) && method.getParameterCount() == args.length) {
            method.setAccessible(true);
            // Invoked with a null target, so only static methods can be called.
            return method.invoke(null, args);
         }
      }
      throw new NoSuchMethodException(name);
   }
}
