/*
 * Holds one podcast's tracks with a current index that previous and next move according to the
 * repeat and shuffle modes, next to the channel details. PlaylistExpander walks four parallel
 * arrays, turns plain entries into single tracks and fetches podcast feeds whose RSS items become
 * tracks; build then copies its fields into a new Playlist. PlaylistLoader converts a Playlist to
 * a JSON object with a save timestamp and back. Both nested classes use the private constructor
 * and items list directly, so outside code gets instances only from them or from getShared.
 */
package com.BrimeVik.JWOnlineL;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one podcast with the position in them, the repeat and shuffle modes, the player's
 * state and the channel's details. PlaylistExpander builds it from the podcast's four resource
 * arrays, PlaylistLoader keeps it in the app's private files.
 */
public class Playlist {
   /**
    * Within this class only ALL_TRACKS is consulted: it makes previous and next wrap around at the
    * ends.
    */
   public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

   public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

   public enum SourceType { MANUAL }

   public enum AdvanceReason { MANUAL }

   // Values of the _track_types arrays. Only a podcast feed needs fetching, so only it makes a
   // playlist expandable; the others name one track each.
   static final String TYPE_PODCAST = "podcast";
   static final String TYPE_STREAM = "stream";
   static final String TYPE_ASSET = "asset";
   static final String TYPE_FILE = "file";
   static final String TYPE_URL = "url";

   /**
    * Created lazily by getShared, which is synchronized so two threads cannot each make one.
    */
   private static Playlist shared;

   // E.g. "Podcast33682/podcast_playlist_838685_483435_33682": folder, then name.
   public String id;
   public String title;
   // The folder of the id; asset tracks are opened under it.
   public String assetFolder;
   // The episode screen that shows this playlist's tracks, and a part of its name that any
   // screen of this podcast contains (never empty).
   public String className;
   public String classNamePart;
   /**
    * Kept only in memory: PlaylistLoader does not write it, so a loaded playlist always starts as
    * Stopped.
    */
   public AudioService.PlayerState state = AudioService.PlayerState.Stopped;
   public SourceType sourceType = SourceType.MANUAL;
   public RepeatMode repeatMode = RepeatMode.OFF;
   public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
   // Details of the channel (what the feed gives and what the managers carry over).
   public String author;
   public String description;
   public String imageUrl;
   public String language;
   public String category;
   public String link;
   public String flag;
   public String sourceUrl;
   public String folder;
   public String cacheDir;
   public String version;

   /**
    * Filled only by PlaylistLoader.fromJson and PlaylistExpander.build; nothing else adds or
    * removes tracks.
    */
   private final List<AudioItem> items = new ArrayList<AudioItem>();
   /**
    * -1 means no current track; setCurrentIndex, previous and next otherwise keep it within 0 to
    * size minus 1.
    */
   private int currentIndex = -1;
   /**
    * Drawn from only by next in shuffle mode.
    */
   private final Random random = new Random();

   private Playlist() {
   }

   // An empty playlist shared by all callers.
   public static synchronized Playlist getShared() {
      // The "/" part matches no screen name, the same rule build applies to a playlist without an
      // id folder.
      if (shared == null) {
         shared = new Playlist();
         shared.id = "";
         shared.title = "";
         shared.classNamePart = "/";
      }
      return shared;
   }

   // True when one of the entries is a podcast feed with a URL, to be fetched by the manager.
   public static boolean isExpandable(Context context, int typesRes, int filesRes) {
      Resources resources = context.getResources();
      String[] types = resources.getStringArray(typesRes);
      String[] files = resources.getStringArray(filesRes);
      // Stops at the shorter of the two arrays, so a podcast type without a matching files entry
      // does not count.
      for (int i = 0; i < types.length && i < files.length; i++) {
         if (TYPE_PODCAST.equals(types[i]) && files[i].length() > 0) {
            return true;
         }
      }
      return false;
   }

   public int size() {
      return items.size();
   }

   public AudioItem getItem(int index) {
      // Any out-of-range index, including -1 for no current track, gives null instead of throwing.
      return isValidIndex(index) ? items.get(index) : null;
   }

   public String getUri(int index) {
      return isValidIndex(index) ? items.get(index).uri : null;
   }

   /**
    * Linear scan that returns the first track whose uri equals the argument, or -1 when none does.
    */
   public int indexOf(String uri) {
      for (int i = 0; i < items.size(); i++) {
         if (items.get(i).uri.equals(uri)) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Same scan, but each stored track decides the match through its matches method.
    */
   public int indexOf(AudioItem item) {
      for (int i = 0; i < items.size(); i++) {
         if (items.get(i).matches(item)) {
            return i;
         }
      }
      return -1;
   }

   public int getCurrentIndex() {
      return currentIndex;
   }

   public void setCurrentIndex(int index) {
      // An out-of-range index clears the position rather than keeping the old one; for example 5
      // on a three-track list gives -1.
      currentIndex = isValidIndex(index) ? index : -1;
   }

   public AudioItem getCurrentItem() {
      return getItem(currentIndex);
   }

   public boolean isValidIndex(int index) {
      return index >= 0 && index < items.size();
   }

   public boolean isCurrentIndex(int index) {
      // The -1 check keeps "no current track" from counting as current when the caller also passes
      // -1.
      return index != -1 && index == currentIndex;
   }

   // Steps back one track; before the first it wraps to the last when all tracks repeat.
   public void previous() {
      if (items.isEmpty()) {
         currentIndex = -1;
      } else if (currentIndex > 0) {
         currentIndex--;
      } else if (repeatMode == RepeatMode.ALL_TRACKS) {
         // For example, four tracks at index 0 go to 3; this branch is also taken from -1.
         currentIndex = items.size() - 1;
      } else {
         // At index 0, or at -1, without ALL_TRACKS the position settles on the first track.
         currentIndex = 0;
      }
   }

   // Moves on one track, or to another random one when shuffling. After the last it wraps to the
   // first when all tracks repeat and stays on the last otherwise.
   public void next(AdvanceReason reason) {
      int count = items.size();
      if (count == 0) {
         currentIndex = -1;
      } else if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
         // Shuffle ignores repeatMode and never runs out; a single track falls through to the
         // sequential branches below.
         if (currentIndex == -1) {
            currentIndex = random.nextInt(count);
         } else {
            // Draws among the other count minus 1 tracks so the current one never repeats: with
            // count 5 and current 2, draws 0 and 1 stay, while 2 and 3 become 3 and 4.
            int index = random.nextInt(count - 1);
            currentIndex = index >= currentIndex ? index + 1 : index;
         }
      } else if (currentIndex + 1 < count) {
         // From -1 this moves to the first track.
         currentIndex++;
      } else if (repeatMode == RepeatMode.ALL_TRACKS) {
         // For example, three tracks at index 2 wrap to 0.
         currentIndex = 0;
      }
   }

   // Same playlist: same id, whatever its tracks or position.
   public boolean isSamePlaylist(Playlist other) {
      // A null id never matches, not even another playlist whose id is also null.
      return other != null && id != null && id.equals(other.id);
   }

   // The very same instance.
   public boolean isEqualTo(Object other) {
      return this == other;
   }

   /**
    * Reads and writes a playlist as JSON in the app's private files, with the time it was saved.
    * A load is cancelled by setting loadState to CANCELLED from another thread.
    */
   public static class PlaylistLoader {
      /**
       * IDLE until the first load or save. start, finish and fail move it, but none of them leaves
       * CANCELLED, so once set a cancel sticks for this loader.
       */
      public enum LoadState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

      /**
       * volatile so that a CANCELLED written by another thread is seen by the read loop in load.
       */
      public volatile LoadState loadState = LoadState.IDLE;
      // When the playlist was saved, in ms since the epoch.
      public long timestamp;
      /**
       * Given by the constructor for save, replaced by a successful load.
       */
      private Playlist playlist;

      public PlaylistLoader() {
      }

      public PlaylistLoader(Playlist playlist) {
         this.playlist = playlist;
      }

      public boolean isCancelled() {
         return loadState == LoadState.CANCELLED;
      }

      public boolean hasFailed() {
         return loadState == LoadState.FAILED;
      }

      public boolean isLoading() {
         return loadState == LoadState.LOADING;
      }

      public boolean isSaving() {
         return loadState == LoadState.SAVING;
      }

      // Throws FileNotFoundException when there is no such file.
      public void load(Context context, String filename) throws IOException {
         // A cancel set before this call stays in force, and load then returns at the first chunk
         // it reads.
         start(LoadState.LOADING);
         StringBuilder text = new StringBuilder();
         // openFileInput reads the app's private files directory; the stream opens before the try,
         // so a missing file throws with no reader to close.
         Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
         try {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
               // A cancel seen between chunks returns at once, leaving playlist, timestamp and the
               // CANCELLED state untouched.
               if (isCancelled()) {
                  return;
               }
               text.append(buffer, 0, count);
            }
         } finally {
            reader.close();
         }
         try {
            JSONObject json = new JSONObject(text.toString());
            // getLong throws when the key is missing, so a file without a timestamp is treated as
            // bad.
            timestamp = json.getLong("timestamp");
            playlist = fromJson(json);
         } catch (JSONException | IllegalArgumentException e) {
            // A JSON syntax error, a missing required key or an unknown enum name from valueOf in
            // fromJson all become FAILED and an IOException.
            fail();
            throw new IOException("Bad playlist file " + filename, e);
         }
         // If a cancel arrived after reading ended, playlist has still been replaced but the state
         // stays CANCELLED.
         finish();
      }

      // The loaded playlist; call after a load that was neither cancelled nor failed.
      public Playlist toPlaylist(Context context) {
         // Returns the very instance load built or the constructor received, not a copy; null when
         // neither happened.
         return playlist;
      }

      // Writes the playlist given to the constructor, stamped with the current time.
      public void save(Context context, String filename) throws IOException {
         start(LoadState.SAVING);
         String text;
         try {
            // The JSON is built completely before the file is opened, so a serialisation error
            // never truncates an existing file.
            JSONObject object = toJson(playlist);
            // The stamp is the time of serialisation and stays in the field even if the write
            // below then fails.
            timestamp = System.currentTimeMillis();
            object.put("timestamp", timestamp);
            text = object.toString();
         } catch (JSONException e) {
            fail();
            throw new IOException("Cannot write playlist " + filename, e);
         }
         // MODE_PRIVATE replaces any existing file of that name in the app's private storage.
         Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
         try {
            writer.write(text);
         } finally {
            // Closing flushes the writer, so the text is complete on disk only after this line.
            writer.close();
         }
         finish();
      }

      // A cancel that came before the start is kept.
      private void start(LoadState state) {
         if (loadState != LoadState.CANCELLED) {
            loadState = state;
         }
      }

      private void finish() {
         if (loadState != LoadState.CANCELLED) {
            loadState = LoadState.DONE;
         }
      }

      private void fail() {
         if (loadState != LoadState.CANCELLED) {
            loadState = LoadState.FAILED;
         }
      }

      private static JSONObject toJson(Playlist playlist) throws JSONException {
         JSONObject object = new JSONObject();
         // org.json drops a key whose put value is null, so unset strings are missing from the
         // file and optString with a null fallback reads them back as null.
         object.put("id", playlist.id);
         object.put("title", playlist.title);
         object.put("assetFolder", playlist.assetFolder);
         object.put("className", playlist.className);
         object.put("classNamePart", playlist.classNamePart);
         // Enums are stored by name and restored with valueOf, so renaming a constant makes older
         // files fail to load.
         object.put("sourceType", playlist.sourceType.name());
         object.put("repeatMode", playlist.repeatMode.name());
         object.put("shuffleMode", playlist.shuffleMode.name());
         object.put("author", playlist.author);
         object.put("description", playlist.description);
         object.put("imageUrl", playlist.imageUrl);
         object.put("language", playlist.language);
         object.put("category", playlist.category);
         object.put("link", playlist.link);
         object.put("flag", playlist.flag);
         object.put("sourceUrl", playlist.sourceUrl);
         object.put("folder", playlist.folder);
         object.put("cacheDir", playlist.cacheDir);
         object.put("version", playlist.version);
         // Restored through setCurrentIndex, which turns it into -1 if it no longer fits the saved
         // items.
         object.put("currentIndex", playlist.currentIndex);
         JSONArray array = new JSONArray();
         for (AudioItem item : playlist.items) {
            JSONObject entry = new JSONObject();
            entry.put("uri", item.uri);
            entry.put("title", item.title);
            entry.put("artist", item.artist);
            entry.put("album", item.album);
            entry.put("date", item.date);
            entry.put("description", item.description);
            entry.put("duration", item.duration);
            entry.put("type", item.type.name());
            array.put(entry);
         }
         object.put("items", array);
         return object;
      }

      private static Playlist fromJson(JSONObject object) throws JSONException {
         Playlist playlist = new Playlist();
         // The null fallback keeps absent fields null rather than turning them into empty strings.
         playlist.id = object.optString("id", null);
         playlist.title = object.optString("title", null);
         playlist.assetFolder = object.optString("assetFolder", null);
         playlist.className = object.optString("className", null);
         // classNamePart and the three enum names are read with get, so a file lacking any of them
         // is rejected as bad.
         playlist.classNamePart = object.getString("classNamePart");
         playlist.sourceType = SourceType.valueOf(object.getString("sourceType"));
         playlist.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
         playlist.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
         playlist.author = object.optString("author", null);
         playlist.description = object.optString("description", null);
         playlist.imageUrl = object.optString("imageUrl", null);
         playlist.language = object.optString("language", null);
         playlist.category = object.optString("category", null);
         playlist.link = object.optString("link", null);
         playlist.flag = object.optString("flag", null);
         playlist.sourceUrl = object.optString("sourceUrl", null);
         playlist.folder = object.optString("folder", null);
         playlist.cacheDir = object.optString("cacheDir", null);
         playlist.version = object.optString("version", null);
         JSONArray array = object.getJSONArray("items");
         for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            // Each entry needs uri and type; the other track fields are optional.
            AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
                  AudioItem.Type.valueOf(entry.getString("type")));
            item.artist = entry.optString("artist", null);
            item.album = entry.optString("album", null);
            item.date = entry.optString("date", null);
            item.description = entry.optString("description", null);
            item.duration = entry.optInt("duration", 0);
            playlist.items.add(item);
         }
         // Set after the items are added so the index is checked against the loaded size.
         playlist.setCurrentIndex(object.optInt("currentIndex", -1));
         return playlist;
      }
   }

   /**
    * Builds a playlist from a podcast's four parallel arrays (files, titles, descriptions, types).
    * The list screens use it with a Context to build one straight from the resources; the
    * managers use it with the id and title of the playlist they expand. A podcast feed entry is
    * fetched and each of its items becomes a track; a cancel is seen between entries and items.
    */
   public static class PlaylistExpander {
      /**
       * Namespace URI that marks iTunes elements; the parser reports it because fetchFeed turns
       * namespace processing on.
       */
      private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
      /**
       * Applied separately to connecting and to each read.
       */
      private static final int TIMEOUT_MILLISECS = 15000;

      public String id;
      public String title;
      // Class name of the episode screen, for Playlist.className.
      public String detailActivity;
      public SourceType sourceType = SourceType.MANUAL;
      public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
      public RepeatMode repeatMode = RepeatMode.OFF;
      /**
       * Copied unchanged into the Playlist by build; parseFeed fills the channel fields while it
       * reads a feed.
       */
      public String author;
      public String description;
      public String imageUrl;
      public String language;
      public String category;
      public String link;
      public String flag;
      public String sourceUrl;
      public String folder;
      public String cacheDir;
      public String version;

      private final List<AudioItem> items = new ArrayList<AudioItem>();
      /**
       * volatile because cancel and the status getters may be called from other threads while
       * expand runs; cancelled is polled between entries and between feed events.
       */
      private volatile boolean cancelled;
      private volatile boolean running;
      private volatile boolean started;
      private volatile boolean failed;

      /**
       * The context is ignored; id and title stay null until set, and build then makes a playlist
       * without an id whose classNamePart is "/".
       */
      public PlaylistExpander(Context context) {
      }

      public PlaylistExpander(String id, String title) {
         this.id = id;
         this.title = title;
      }

      /**
       * Only sets the flag: a feed request already in progress runs until it ends or times out,
       * and parseFeed stops at its next event.
       */
      public void cancel() {
         cancelled = true;
      }

      public boolean isCancelled() {
         return cancelled;
      }

      public boolean isRunning() {
         return running;
      }

      // Not yet started.
      public boolean isPending() {
         return !started;
      }

      /**
       * Expands on the calling thread; a podcast entry means network I/O, which Android does not
       * allow on the main thread.
       */
      public PlaylistExpander loadResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
         Resources resources = context.getResources();
         return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
               resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
      }

      public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
         started = true;
         running = true;
         try {
            // files drives the loop; shorter titles, types or descriptions arrays fall back to "",
            // url and null. A failed feed also stops the remaining entries.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
               String type = i < types.length ? types[i] : TYPE_URL;
               String entryTitle = i < titles.length ? titles[i] : "";
               if (TYPE_PODCAST.equals(type)) {
                  // A podcast entry's title names the playlist only while no title is set;
                  // parseFeed can still fall back to the channel title if this one is empty.
                  if ((title == null || title.length() == 0) && entryTitle.length() > 0) {
                     title = entryTitle;
                  }
                  try {
                     // Feed items are appended in feed order after tracks from earlier entries.
                     fetchFeed(files[i]);
                  } catch (IOException e) {
                     e.printStackTrace();
                     // Any feed error makes build return null, so tracks gathered before it are
                     // lost too.
                     failed = true;
                  } catch (XmlPullParserException e) {
                     e.printStackTrace();
                     failed = true;
                  }
               } else {
                  // A plain entry: the file string becomes the track's URI unchanged.
                  AudioItem item = new AudioItem(files[i], entryTitle, kindOf(type));
                  item.description = i < descriptions.length ? descriptions[i] : null;
                  items.add(item);
               }
            }
         } finally {
            // Cleared even when a runtime exception leaves the loop.
            running = false;
         }
         // Returning this lets a caller chain straight into build.
         return this;
      }

      // The playlist built so far; null when the expansion failed or was cancelled.
      public Playlist build() {
         if (cancelled || failed) {
            return null;
         }
         Playlist playlist = new Playlist();
         playlist.id = id;
         playlist.title = title;
         // For example "Podcast33682/podcast_playlist_838685_483435_33682" gives "Podcast33682";
         // an id without '/' is used whole.
         String idFolder = id == null || id.indexOf('/') == -1 ? id : id.substring(0, id.indexOf('/'));
         playlist.assetFolder = idFolder;
         playlist.className = detailActivity;
         // Episode screens test their own name against it with contains(), so it must not be
         // empty; "/" never occurs in a class name.
         playlist.classNamePart = idFolder != null && idFolder.length() > 0 ? idFolder : "/";
         playlist.sourceType = sourceType;
         playlist.shuffleMode = shuffleMode;
         playlist.repeatMode = repeatMode;
         playlist.author = author;
         playlist.description = description;
         playlist.imageUrl = imageUrl;
         playlist.language = language;
         playlist.category = category;
         playlist.link = link;
         playlist.flag = flag;
         playlist.sourceUrl = sourceUrl;
         playlist.folder = folder;
         playlist.cacheDir = cacheDir;
         playlist.version = version;
         // Copies references only, so the AudioItem objects are shared between this expander and
         // every playlist it builds.
         playlist.items.addAll(items);
         return playlist;
      }

      /**
       * Anything other than stream, asset or file, including url and a missing type, becomes
       * REMOTE_FILE.
       */
      private static AudioItem.Type kindOf(String type) {
         if (TYPE_STREAM.equals(type)) {
            return AudioItem.Type.LIVE_STREAM;
         } else if (TYPE_ASSET.equals(type)) {
            return AudioItem.Type.ASSET;
         } else if (TYPE_FILE.equals(type)) {
            return AudioItem.Type.LOCAL_FILE;
         }
         return AudioItem.Type.REMOTE_FILE;
      }

      private void fetchFeed(String url) throws IOException, XmlPullParserException {
         HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
         connection.setConnectTimeout(TIMEOUT_MILLISECS);
         connection.setReadTimeout(TIMEOUT_MILLISECS);
         try {
            int code = connection.getResponseCode();
            // A non-200 answer becomes an IOException, which expand records as a failure.
            if (code != HttpURLConnection.HTTP_OK) {
               throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
               XmlPullParser parser = Xml.newPullParser();
               parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
               // A null encoding lets the parser take it from the XML declaration or the byte
               // order.
               parser.setInput(in, null);
               parseFeed(parser);
            } finally {
               in.close();
            }
         } finally {
            connection.disconnect();
         }
         // Recorded only when parsing returned without an exception; with several podcast entries
         // the last one wins.
         sourceUrl = url;
      }

      // Reads an RSS 2.0 document: the channel's details and one track per item.
      private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
         // The channel title is kept local: it becomes the album of each later item and the
         // fallback playlist title.
         String channelTitle = null;
         AudioItem item = null;
         boolean inImage = false;
         int event = parser.getEventType();
         // Each pass handles the current event and then advances; nextText leaves the parser on
         // the element's END_TAG, which next then steps past without it reaching the END_TAG
         // branch.
         while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
            if (event == XmlPullParser.START_TAG) {
               String name = parser.getName();
               // Elements are told apart by local name and by whether their namespace is the
               // iTunes one; any other namespace counts as plain.
               boolean itunes = ITUNES.equals(parser.getNamespace());
               if (!itunes && "rss".equals(name)) {
                  version = parser.getAttributeValue(null, "version");
               } else if (!itunes && "item".equals(name)) {
                  // Each item starts with the author and channel title read so far, so channel
                  // tags that come after an item do not reach it.
                  item = new AudioItem("", "", AudioItem.Type.REMOTE_FILE);
                  item.artist = author;
                  item.album = channelTitle;
               } else if (!itunes && "image".equals(name)) {
                  inImage = true;
               } else if (itunes && "image".equals(name)) {
                  // Channel level only; whichever of this and the RSS image url comes later sets
                  // imageUrl.
                  if (item == null) {
                     imageUrl = parser.getAttributeValue(null, "href");
                  }
               } else if (!itunes && "enclosure".equals(name)) {
                  if (item != null) {
                     // The enclosure URL becomes the playable URI; a second enclosure replaces the
                     // first.
                     item.uri = parser.getAttributeValue(null, "url");
                  }
               } else if (itunes && "category".equals(name)) {
                  // The first channel-level iTunes category is kept, but a plain category tag at
                  // channel level still overwrites it.
                  if (item == null && category == null) {
                     category = parser.getAttributeValue(null, "text");
                  }
               } else if (item != null) {
                  // Inside an item every tag lands in this branch, so an item's title or
                  // description never reaches the channel fields; unlisted item tags are skipped.
                  if (!itunes && "title".equals(name)) {
                     item.title = parser.nextText().trim();
                  } else if (!itunes && "description".equals(name)) {
                     item.description = parser.nextText().trim();
                  } else if (!itunes && "pubDate".equals(name)) {
                     item.date = parser.nextText().trim();
                  } else if (itunes && "duration".equals(name)) {
                     item.duration = parseDuration(parser.nextText().trim());
                  } else if (itunes && "author".equals(name)) {
                     item.artist = parser.nextText().trim();
                  }
               } else if (inImage) {
                  // Inside a plain image element only url is read, so the image's own title and
                  // link never overwrite the channel's.
                  if (!itunes && "url".equals(name)) {
                     imageUrl = parser.nextText().trim();
                  }
               } else if (!itunes && "title".equals(name)) {
                  channelTitle = parser.nextText().trim();
               } else if (!itunes && "description".equals(name)) {
                  description = parser.nextText().trim();
               } else if (!itunes && "language".equals(name)) {
                  language = parser.nextText().trim();
               } else if (!itunes && "link".equals(name)) {
                  link = parser.nextText().trim();
               } else if (!itunes && "category".equals(name)) {
                  category = parser.nextText().trim();
               } else if (itunes && "author".equals(name)) {
                  author = parser.nextText().trim();
               }
            } else if (event == XmlPullParser.END_TAG) {
               String name = parser.getName();
               // Closing tags are matched by local name alone, whatever their namespace.
               if ("item".equals(name) && item != null) {
                  // An item without an enclosure has nothing to play.
                  if (item.uri != null && item.uri.length() > 0) {
                     items.add(item);
                  }
                  item = null;
               } else if ("image".equals(name)) {
                  inImage = false;
               }
            }
            event = parser.next();
         }
         // A title set before, or taken from the entry, wins; for example an empty title with
         // channel "News" becomes "News".
         if (title == null || title.length() == 0) {
            title = channelTitle;
         }
      }

      // "1:02:03", "02:03" or "123" to seconds; 0 when unreadable.
      private static int parseDuration(String text) {
         // For example "1:02:03" gives ((1 × 60) + 2) × 60 + 3 = 3723.
         int seconds = 0;
         try {
            for (String part : text.split(":")) {
               // A part that is not a number, such as the empty one in "1::3", makes the whole
               // result 0.
               seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
         } catch (NumberFormatException e) {
            return 0;
         }
         return seconds;
      }
   }
}
