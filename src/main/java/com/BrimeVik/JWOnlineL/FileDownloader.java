/*
 * Cancel requests are recorded in a shared map in onStartCommand as they arrive, and then queued
 * like any other request. Each download compares its own request timestamp against that map before
 * it starts and after every read. Bytes go to a sibling .part file that is renamed onto the target
 * only once complete. The map entry is dropped when a download answers it.
 */
package com.BrimeVik.JWOnlineL;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. Every report carries the request's extras, so the
 * receivers get back FROM_URI, the cache file name and the autoplay extras. A CANCEL request is
 * taken as it arrives, before the queue, so it reaches the download in progress.
 */
public class FileDownloader extends IntentService
{
   private static final String ACTION_CANCEL =
   "com.BrimeVik.JWOnlineL.FileDownloader.action.CANCEL",

   BROADCAST_DOWNLOADING =
   "com.BrimeVik.JWOnlineL.FileDownloader.broadcast.DOWNLOADING",

   BROADCAST_PROGRESS =
   "com.BrimeVik.JWOnlineL.FileDownloader.broadcast.PROGRESS",

   BROADCAST_DOWNLOADED =
   "com.BrimeVik.JWOnlineL.FileDownloader.broadcast.DOWNLOADED",

   BROADCAST_CANCELLED =
   "com.BrimeVik.JWOnlineL.FileDownloader.broadcast.CANCELLED",

   BROADCAST_ERROR =
   "com.BrimeVik.JWOnlineL.FileDownloader.broadcast.ERROR",

   EXTRA_FROM_URI = "com.BrimeVik.JWOnlineL.extra.FROM_URI",

   EXTRA_TO_PATH = "com.BrimeVik.JWOnlineL.extra.TO_PATH",

   EXTRA_ACCEPT_HEADER = "com.BrimeVik.JWOnlineL.extra.ACCEPT_HEADER",

   EXTRA_OVERWRITE = "com.BrimeVik.JWOnlineL.extra.OVERWRITE",

   EXTRA_UNACCEPTABLE_MIME_TYPES = "com.BrimeVik.JWOnlineL.extra.UNACCEPTABLE_MIME_TYPES",

   EXTRA_PROGRESS_BYTES = "com.BrimeVik.JWOnlineL.extra.PROGRESS_BYTES",

   EXTRA_TOTAL_BYTES = "com.BrimeVik.JWOnlineL.extra.TOTAL_BYTES";

   // the shortest time between two progress reports
   private static final long PROGRESS_INTERVAL_MILLIS = 250;

   /**
    * The time of the latest cancel request of each URI. A download request of the URI made no
    * later than that time is cancelled; the download that answers with CANCELLED removes it.
    */
   private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

   public FileDownloader()
   {
      super("FileDownloader");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      {
         String uri = intent.getStringExtra(EXTRA_FROM_URI);
         if (uri != null && uri.length() > 0)
            this.cancelTimes.put(uri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
      }
      // the cancel request is queued as well; there it answers a cancel no download took
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      String uri = intent.getStringExtra(EXTRA_FROM_URI);
      // Requests without a URI are dropped with no broadcast, and a request whose action is
      // neither CANCEL nor absent is ignored as well.
      if (uri == null || uri.length() == 0) return;

      if (ACTION_CANCEL.equals(intent.getAction()))
      {
         if (this.cancelTimes.remove(uri) != null) this.broadcast(BROADCAST_CANCELLED, intent);
      }
      else if (intent.getAction() == null) this.download(uri, intent);
   }

   // true when a cancel request came for the URI after the download was requested
   private boolean isCancelled(String uri, long requestTime)
   {
      Long cancelTime = this.cancelTimes.get(uri);
      // The comparison is inclusive: with a cancel at 1000, a download requested at 900 or at 1000
      // is cancelled, and one requested at 1100 runs.
      return cancelTime != null && requestTime <= cancelTime;
   }

   private void download(String uri, Intent request)
   {
      // A request without a timestamp reads as 0, so any recorded cancel of its URI cancels it.
      long requestTime = request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
      String toPath = request.getStringExtra(EXTRA_TO_PATH);
      File target = toPath != null && toPath.length() > 0 ? new File(toPath) : null;
      // Bytes land in the .part sibling, so the target path only appears once it holds a complete
      // file.
      File part = target != null ? new File(toPath + ".part") : null;

      HttpURLConnection connection = null;
      try
      {
         if (target == null) throw new IOException("No target path for " + uri);
         // Checked before any network work, so a request cancelled while still queued never
         // connects.
         if (this.isCancelled(uri, requestTime)) throw new InterruptedException();
         boolean overwrite = request.getBooleanExtra(EXTRA_OVERWRITE, false);
         // Without OVERWRITE, an existing file fails the request as an error before DOWNLOADING is
         // sent.
         if (target.exists() && !overwrite) throw new IOException("The file already exists: " + target.getName());

         this.broadcast(BROADCAST_DOWNLOADING, request);

         connection = (HttpURLConnection)new URL(uri).openConnection();
         connection.setConnectTimeout(15000);
         connection.setReadTimeout(30000);
         String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
         if (accept != null && accept.length() > 0) connection.setRequestProperty("Accept", accept);

         int code = connection.getResponseCode();
         if (code != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

         String type = connection.getContentType();
         // Keeps only the lowercase media type, so "Audio/MPEG; charset=x" is compared against the
         // list as "audio/mpeg".
         type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
         List<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
         if (unacceptable != null && unacceptable.contains(type))
            throw new IOException("Unacceptable content type " + type + " from " + uri);

         long total = connection.getContentLengthLong();
         long done = 0;
         // Starting at 0 makes the first chunk always report, since the current time is far more
         // than 250 ms past 0.
         long lastReport = 0;
         InputStream in = connection.getInputStream();
         OutputStream out = new FileOutputStream(part);
         try
         {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) >= 0)
            {
               // Checked before each write, so a cancel stops the transfer within one read and the
               // chunk in hand is never written.
               if (this.isCancelled(uri, requestTime)) throw new InterruptedException();
               out.write(buffer, 0, n);
               done += n;
               long now = System.currentTimeMillis();
               if (now - lastReport >= PROGRESS_INTERVAL_MILLIS)
               {
                  lastReport = now;
                  this.broadcastProgress(request, done, total);
               }
            }
         }
         finally
         {
            out.close();
            in.close();
         }
         // A final report after the loop carries the last bytes that fell inside the 250 ms
         // throttle.
         this.broadcastProgress(request, done, total);

         // Checked again before the rename, since the target may have appeared during the
         // transfer.
         if (target.exists() && !overwrite) throw new IOException("The file already exists: " + target.getName());
         // Deleting first clears the way, so renameTo does not depend on replacing an existing
         // file.
         if (overwrite) target.delete();
         if (!part.renameTo(target)) throw new IOException("Unable to write " + target.getName());

         this.broadcast(BROADCAST_DOWNLOADED, request);
      }
      catch (InterruptedException e)
      {
         // part is never null here, because this exception is only thrown after the target check
         // has passed.
         part.delete();
         this.broadcast(BROADCAST_CANCELLED, request);
      }
      catch (IOException e)
      {
         if (part != null) part.delete();
         String message = e.getMessage();
         // A blank message falls back to the exception's class name, such as
         // SocketTimeoutException.
         if (message == null || message.length() == 0) message = e.getClass().getSimpleName();
         Intent error = new Intent(BROADCAST_ERROR);
         // Copying the request's extras lets receivers tell which URI and file failed.
         error.putExtras(request);
         error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
         this.send(error);
      }
      finally
      {
         if (connection != null) connection.disconnect();
         // a cancel this download answered, or came too late for, needs no answer of its own
         if (this.isCancelled(uri, requestTime)) this.cancelTimes.remove(uri);
      }
   }

   private void broadcastProgress(Intent request, long done, long total)
   {
      Intent progress = new Intent(BROADCAST_PROGRESS);
      progress.putExtras(request);
      progress.putExtra(EXTRA_PROGRESS_BYTES, done);
      // An unknown content length, given as -1, goes out as 0 total bytes.
      progress.putExtra(EXTRA_TOTAL_BYTES, total > 0 ? total : 0);
      this.send(progress);
   }

   private void broadcast(String action, Intent request)
   {
      Intent intent = new Intent(action);
      intent.putExtras(request);
      this.send(intent);
   }

   private void send(Intent intent)
   {
      // Under IntentFilter matching, a receiver's filter must list CATEGORY_DEFAULT to match these
      // broadcasts.
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Local broadcasts stay within this app's process.
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }
}
