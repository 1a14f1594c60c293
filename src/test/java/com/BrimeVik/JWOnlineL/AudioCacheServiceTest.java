/*
 * Robolectric tests that drive AudioCacheService through its public calls. They check the local
 * broadcasts it and FileDownloader send, the download notification, the cache files and the
 * downloaded bytes. setUp marks storage as mounted, runs AsyncTask work inline, registers null
 * maps for the cache files, installs the service through Host and switches to CACHE. Tests call
 * Host.settle before asserting. Downloads that must be caught mid-way are instead handed over with
 * startDownloader and polled with await.
 */
package com.BrimeVik.JWOnlineL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.BrimeVik.JWOnlineL.CacheItem.CacheStatus;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The download cache, driven through AudioCacheService against the feed stand-in's audio files. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
   /**
    * Episode URIs are built on FEED. Tests that need to see a download in progress add the "?slow"
    * query.
    */
   private static final String FEED = "http://127.0.0.1:18089/", CACHE = "audio_cache.dat";
   /**
    * The prefixes of the cache broadcasts, the downloader broadcasts and their extras; tests
    * append a name to get the full string.
    */
   private static final String BROADCAST = "com.BrimeVik.JWOnlineL.AudioCache.broadcast.";
   private static final String DOWNLOADER = "com.BrimeVik.JWOnlineL.FileDownloader.broadcast.";
   private static final String EXTRA = "com.BrimeVik.JWOnlineL.extra.";

   private Application app;
   private AudioCacheService cache;
   /**
    * Every broadcast that setUp's filter matches, in arrival order. statuses and last search this
    * list.
    */
   private final List<Intent> received = new ArrayList<>();

   @Before
   public void setUp() {
      app = RuntimeEnvironment.getApplication();
      // Mounted storage makes StorageUtils report writable storage.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // FileDeleteTask's work runs at once; its result still comes through the main looper.
      ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
      // Registering null for each file a test uses keeps one test's in-memory entries out of the
      // next. theCacheOutlivesTheService does the same to act like a new process.
      for (String file : new String[] { CACHE, "other.dat", "Podcast33678_cache.dat" })
         AudioCacheService.registerCacheMap(file, null);
      Host.install(AudioCacheService.class);
      IntentFilter filter = new IntentFilter();
      for (String action : new String[] { "STATUS_CHANGE", "ERROR", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE" })
         filter.addAction(BROADCAST + action);
      filter.addAction(DOWNLOADER + "PROGRESS");
      filter.addAction(DOWNLOADER + "CANCELLED");
      // With CATEGORY_DEFAULT listed, intents that carry it match, and intents with no category
      // still match.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            received.add(intent);
         }
      }, filter);
      cache = Host.service(AudioCacheService.class);
      // Every test starts on CACHE, and settle lets the switch take effect before any test acts.
      cache.switchFile(CACHE);
      Host.settle();
   }

   @Test
   public void downloadsAnEpisode() throws Exception {
      // The slow download stays in progress long enough for the notification checks below.
      String uri = FEED + "podcast33678_3.wav?slow";
      // The PendingIntent is startDownload's last argument. The final assertion shows it is sent
      // once the download ends.
      PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
      assertTrue(cache.startDownload(uri, false, true, play));
      startDownloader();
      // While it runs, the notification shows the file's name and its progress.
      await(() -> downloadNotification() != null && downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
      // The notification text is the file name alone, without the "?slow" query.
      assertEquals("podcast33678_3.wav", downloadNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
      Host.settle();

      // A full run passes through exactly these statuses for this uri, in this order.
      assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(uri).toString());
      byte[] served = Files.readAllBytes(new File("stubs/feed/files/podcast33678_3.wav").toPath());
      // The cached file must match the file on disk byte for byte.
      assertArrayEquals(served, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
      Intent last = last(DOWNLOADER + "PROGRESS");
      // The last PROGRESS broadcast reports the whole file, with done and total both equal to its
      // length.
      assertEquals(served.length, last.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
      assertEquals(served.length, last.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
      assertEquals(cache.getFilePath(uri), last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
      // Once the download ends, the notification is gone.
      assertNull(downloadNotification());
      assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
   }

   @Test
   public void askingAgainForADownloadedEpisodeFindsItInTheCache() {
      String uri = FEED + "podcast33678_1.wav";
      cache.download(uri, false);
      Host.settle();
      // Clearing received keeps the first download's broadcasts out of the checks below.
      received.clear();

      // A second download of a cached uri still returns true. It answers with ALREADY_IN_CACHE and
      // starts no transfer, so there is no PROGRESS and no notification.
      assertTrue(cache.download(uri, false));
      Host.settle();
      assertEquals(cache.getFilePath(uri), last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
      assertNull(last(DOWNLOADER + "PROGRESS"));
      assertNull(downloadNotification());
   }

   @Test
   public void anHtmlResponseOrAnUnreachableServerIsAnError() {
      // Two failures: a page served as HTML, and a port where nothing listens. Their messages must
      // contain "text/html" and "refused".
      String[] uris = { FEED + "not_audio.html", "http://127.0.0.1:1/podcast33678_1.wav" };
      String[] messages = { "text/html", "refused" };
      for (int i = 0; i < uris.length; i++) {
         cache.download(uris[i], false);
         Host.settle();
         Intent error = last(BROADCAST + "ERROR");
         // The message is also the assertion's text, so a failure shows what was actually
         // reported.
         assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE"), error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(messages[i]));
         assertEquals(CacheStatus.ERROR, cache.getStatus(uris[i]));
         // A failed download leaves no file at its cache path.
         assertFalse(new File(cache.getFilePath(uris[i])).exists());
      }
      assertNull(downloadNotification());
   }

   @Test
   public void cancelsARunningDownload() throws Exception {
      String uri = FEED + "podcast33682_3.wav?slow";
      cache.download(uri, false);
      startDownloader();
      // The cancel comes only once the status is DOWNLOADING, so it hits a running transfer rather
      // than a queued one.
      await(() -> cache.getStatus(uri) == CacheStatus.DOWNLOADING);
      cache.cancelDownload(uri);
      Host.settle();

      assertEquals(CacheStatus.CANCELLED, cache.getStatus(uri));
      assertEquals(uri, last(DOWNLOADER + "CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
      // The partial file is removed, which leaves the cache folder empty.
      assertEquals(0, new File(cache.getFilePath(uri)).getParentFile().list().length);
      assertNull(downloadNotification());
   }

   @Test
   public void deletesADownloadedEpisode() {
      String uri = FEED + "podcast33675_1.wav";
      cache.download(uri, false);
      Host.settle();
      String path = cache.getFilePath(uri);
      assertTrue(new File(path).exists());

      // The file's absence is checked only after settle.
      assertTrue(cache.deleteCachedFile(uri));
      Host.settle();
      assertFalse(new File(path).exists());
      assertEquals(path, last(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
      // After deletion the uri reads READY yet has no cache entry, unlike a uri never recorded in
      // the current file, which reads NONE.
      assertEquals(CacheStatus.READY, cache.getStatus(uri));
      assertFalse(cache.hasCacheEntry(uri));
   }

   @Test
   public void theCacheOutlivesTheService() {
      String uri = FEED + "podcast33681_1.wav";
      cache.download(uri, false);
      Host.settle();
      // other.dat hides CACHE's entries, and switching back shows them again, so entries belong to
      // their file.
      cache.switchFile("other.dat");
      Host.settle();
      assertEquals(CacheStatus.NONE, cache.getStatus(uri));
      cache.switchFile(CACHE);
      Host.settle();
      assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(uri));

      // A new service in a new process finds the entries in their file.
      cache.onDestroy();
      Host.settle();
      // With the service destroyed and CACHE's map dropped, the fresh service can only load the
      // entries from the file.
      AudioCacheService.registerCacheMap(CACHE, null);
      AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
      fresh.switchFile(CACHE);
      Host.settle();
      assertEquals(CacheStatus.DOWNLOADED, fresh.getStatus(uri));
      assertTrue(new File(fresh.getFilePath(uri)).exists());
   }

   @Test
   public void mergeFileFoldsAPodcastCacheIntoTheSharedOne() {
      String shared = FEED + "podcast33681_2.wav", own = FEED + "podcast33678_2.wav";
      cache.download(shared, false);
      Host.settle();
      // own is downloaded while Podcast33678_cache.dat is current, so its entry lands only in that
      // file.
      cache.switchFile("Podcast33678_cache.dat");
      Host.settle();
      cache.download(own, false);
      Host.settle();
      cache.switchFile(CACHE);
      Host.settle();
      // With its map dropped, Podcast33678's entries exist only in its file, so mergeFile has to
      // read them from disk.
      AudioCacheService.registerCacheMap("Podcast33678_cache.dat", null);
      assertEquals(CacheStatus.NONE, cache.getStatus(own));

      cache.mergeFile("Podcast33678_cache.dat");
      Host.settle();
      assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(own));
      assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(shared));
      // Merging deletes the podcast's cache file.
      assertFalse(app.getFileStreamPath("Podcast33678_cache.dat").exists());
      // The merged file is never asked for again.
      cache.mergeFile("Podcast33678_cache.dat");
      // A null peek means the second merge queued no service start.
      assertNull(shadowOf(app).peekNextStartedService());
   }

   @Test
   public void aDownloadFinishingAfterItsCacheFileChangedIsRecordedInThatFile() throws Exception {
      String uri = FEED + "podcast33682_2.wav?slow";
      PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
      cache.startDownload(uri, false, true, play);
      // The switch below happens while the slow download is still running.
      startDownloader();
      cache.switchFile("other.dat");
      Host.settle();
      assertEquals(CacheStatus.NONE, cache.getStatus(uri));
      // The download still completes: the play PendingIntent is the one broadcast sent, and
      // DOWNLOADED arrives.
      assertEquals(1, shadowOf(app).getBroadcastIntents().size());
      assertNotNull(last(BROADCAST + "DOWNLOADED"));
      assertNull(downloadNotification());

      // Reading CACHE from disk again shows the finished download was recorded in the file that
      // was current when it began, not in other.dat.
      AudioCacheService.registerCacheMap(CACHE, null);
      cache.switchFile(CACHE);
      Host.settle();
      assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(uri));
      assertTrue(cache.hasCacheEntry(uri));
   }

   @Test
   public void entriesMadeBeforeTheFirstSwitchSurviveIt() {
      // As when the player writes a track's state before any screen has opened a cache file.
      String uri = FEED + "podcast33675_2.wav";
      // A fresh service that has never switched file takes a status, and the later switch must
      // keep it.
      AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
      fresh.setStatus(uri, CacheStatus.STREAMING);
      fresh.switchFile("other.dat");
      Host.settle();
      assertEquals(CacheStatus.STREAMING, fresh.getStatus(uri));
   }

   @Test
   public void aChangeMadeWhileASaveRunsIsWrittenByTheNextSave() throws Exception {
      String uri = FEED + "podcast33675_3.wav";
      // PAUSED is saved, and STOPPED is set while that save is in flight.
      cache.setStatus(uri, CacheStatus.PAUSED);
      AudioCacheService.requestSave(app, cache);
      // The saver writes the file; its answer has not reached the service yet.
      AudioCacheSaver saver = Host.service(AudioCacheSaver.class);
      saver.onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
      shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
      Thread.sleep(2);
      cache.setStatus(uri, CacheStatus.STOPPED);
      Host.settle();

      AudioCacheService.requestSave(app, cache);
      Host.settle();
      // The file, read straight from disk, must hold STOPPED, the value set during the first save.
      assertEquals(CacheStatus.STOPPED, AudioCacheLoader.readFile(app, CACHE).getStatus(uri));
   }

   /** Hands the downloader its request; the download then runs on the downloader's own thread. */
   private void startDownloader() {
      Host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
   }

   private void await(BooleanSupplier condition) throws InterruptedException {
      // Fails once 10 s pass without the condition. Each round idles the main looper so that
      // broadcasts and notification updates get delivered.
      for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
         assertTrue(System.currentTimeMillis() < end);
         shadowOf(Looper.getMainLooper()).idle();
      }
   }

   private Notification downloadNotification() {
      NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
      // Looks the notification up by its id; returns null when none is showing.
      return shadowOf(manager).getNotification(R.id.audio_download_notification);
   }

   private List<CacheStatus> statuses(String uri) {
      List<CacheStatus> statuses = new ArrayList<>();
      // Only STATUS_CHANGE broadcasts whose FILE extra is this uri count, kept in arrival order.
      for (Intent intent : received)
         if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE") && uri.equals(intent.getStringExtra(EXTRA + "FILE")))
            statuses.add(CacheStatus.valueOf(intent.getStringExtra(EXTRA + "STATUS")));
      return statuses;
   }

   private Intent last(String action) {
      Intent found = null;
      // found is overwritten on each match, so the latest one wins; it stays null when none
      // arrived.
      for (Intent intent : received)
         if (intent.getAction().equals(action)) found = intent;
      return found;
   }
}
