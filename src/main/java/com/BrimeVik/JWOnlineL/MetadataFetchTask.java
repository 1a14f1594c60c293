/*
 * Turns a stream URL into the address of its server's 7.html status page on the same host and
 * port. It fetches that page in the background with 10-second timeouts, strips the tags and hands
 * the text to PlaylistResult.parse. Every failure still returns PlaylistResult.empty(), and
 * records the stream URL and an error code in two fields. onPostExecute reports that code to the
 * listener before passing the result on; an errorCode of 0 means nothing failed.
 */
package com.BrimeVik.JWOnlineL;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html) of the Shoutcast server of a live stream URL and reads it
 * into a PlaylistResult.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

   public interface ResultListener {
      void onResult(PlaylistResult result);

      // url is the stream URL whose server answered with a page that is not its status: code
      // -1 for a page without the status fields, -3 for an HTTP error page, -2 for no answer.
      default void onError(String url, int code) {
      }
   }

   private static final int MAX_PAGE_BYTES = 64 * 1024;

   private final ResultListener listener;
   private String errorUrl;
   private int errorCode;

   public MetadataFetchTask(ResultListener listener) {
      super(listener);
      this.listener = listener;
   }

   @Override
   protected Object doInBackground(String... urls) {
      String streamUrl = urls[0];
      HttpURLConnection connection = null;
      try {
         URL url = new URL(streamUrl);
         // The stream's path and query are dropped; a URL without a port gives -1 here, which
         // keeps the protocol's default port.
         URL statusUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
         connection = (HttpURLConnection) statusUrl.openConnection();
         connection.setConnectTimeout(10000);
         connection.setReadTimeout(10000);
         // Shoutcast servers send the status page, not the stream, to a browser.
         connection.setRequestProperty("User-Agent", "Mozilla/5.0");
         int status = connection.getResponseCode();
         if (status != HttpURLConnection.HTTP_OK)
            return fail(streamUrl, -3);
         String page = readPage(connection.getInputStream());
         // The fields are the text of the page's body, between the tags.
         PlaylistResult result = PlaylistResult.parse(page.replaceAll("<[^>]*>", ""));
         return (result != null) ? result : fail(streamUrl, -1);
      }
      catch (IOException | IllegalArgumentException e) {
         return fail(streamUrl, -2);
      }
      finally {
         if (connection != null)
            connection.disconnect();
      }
   }

   /**
    * Returns an empty result rather than null, so the normal result path in onPostExecute still
    * runs after an error.
    */
   private Object fail(String url, int code) {
      errorUrl = url;
      errorCode = code;
      return PlaylistResult.empty();
   }

   private static String readPage(InputStream in) throws IOException {
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[4096];
         int count;
         // The size is checked before each read, so up to one buffer more may be kept: at most 64
         // KiB plus 4095 bytes.
         while ((out.size() < MAX_PAGE_BYTES) && ((count = in.read(buffer)) != -1))
            out.write(buffer, 0, count);
         // ISO-8859-1 maps every byte to exactly one character, so no byte sequence can fail to
         // decode.
         return out.toString("ISO-8859-1");
      }
      finally {
         in.close();
      }
   }

   // The error comes first, then the result, so the dialog opens even without metadata.
   @Override
   protected void onPostExecute(Object result) {
      if ((errorCode != 0) && (listener != null))
         listener.onError(errorUrl, errorCode);
      super.onPostExecute(result);
   }
}
