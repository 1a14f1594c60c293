package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the podcasts' feed host, which can't be had here: a small HTTP server on a loopback
 * port that serves the files under stubs/feed/files (one RSS feed per podcast and the episodes' audio).
 * Run it alone with: java stubs/feed/FeedServer.java [folder] [port]
 */
public class FeedServer {
   public static final int PORT = 18089;
   private static HttpServer server;

   /** Starts the server once; when the port is already served (another run), that server is used. */
   public static synchronized void ensureStarted(File folder) throws IOException {
      if (server != null) return;
      try {
         server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
      } catch (BindException alreadyServed) {
         return;
      }
      server.createContext("/", exchange -> serve(folder, exchange));
      server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
         Thread t = new Thread(r, "feed-server");
         t.setDaemon(true);
         return t;
      }));
      server.start();
   }

   private static void serve(File folder, HttpExchange exchange) throws IOException {
      File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
      if (!file.getPath().startsWith(folder.getCanonicalPath()) || !file.isFile()) {
         exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
         exchange.close();
         return;
      }
      byte[] body = Files.readAllBytes(file.toPath());
      exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
      exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
      // "?slow" sends the body 512 bytes every 100 ms, so a client can act while a download runs.
      boolean slow = "slow".equals(exchange.getRequestURI().getQuery());
      int piece = slow ? 512 : Math.max(body.length, 1);
      try (OutputStream out = exchange.getResponseBody()) {
         for (int i = 0; i < body.length; i += piece) {
            out.write(body, i, Math.min(piece, body.length - i));
            out.flush();
            if (slow) pause(100);
         }
      }
   }

   private static void pause(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
   }

   private static String contentType(String name) {
      if (name.endsWith(".xml")) return "application/rss+xml";
      if (name.endsWith(".mp3")) return "audio/mpeg";
      if (name.endsWith(".wav")) return "audio/wav";
      if (name.endsWith(".html")) return "text/html";
      return "application/octet-stream";
   }

   public static void main(String[] args) throws Exception {
      ensureStarted(new File(args.length > 0 ? args[0] : "stubs/feed/files"));
      System.out.println("Serving on http://127.0.0.1:" + PORT + "/");
      Thread.currentThread().join();
   }
}
