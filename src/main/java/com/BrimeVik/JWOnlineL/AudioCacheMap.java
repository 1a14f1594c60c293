/*
 * Keeps per-URI download records in insertion order. The setters create missing entries, while the
 * getters return defaults for unknown URIs without adding any. merge folds two maps together, and
 * writeTo and readFrom store a map in a binary format of a format marker, a count, and then five
 * fields per entry. Status changes reach statusListener only when the status really changes. Files
 * that merge displaces are deleted on background tasks, and the results go to deleteListener.
 */
package com.BrimeVik.JWOnlineL;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache of one cache file: for each URI, the path of its downloaded file, whether that
 * file is kept, its status and its playback progress. Maps are shared across services through
 * AudioCacheService's registry, so every access holds the map's lock; the listeners are called
 * after the lock is released.
 */
public class AudioCacheMap
{
   // reports deletions the map carries out itself
   public interface DeleteListener
   {
      /**
       * deleted is the FileDeleteTask's result for that path.
       */
      void onDeleteFinished(String file, String path, boolean deleted);
   }

   // stands for "no map"
   static final AudioCacheMap EMPTY = new AudioCacheMap(null);

   // the first value of a cache file, followed by the entry count and the entries
   private static final int FILE_FORMAT = 0x41434D31;

   // the folder of the downloads, inside the app's folder on the external storage
   private static final String FOLDER = "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/Podcasts";

   /**
    * Volatile so that a listener set on one thread is seen, without the lock, by delete callbacks
    * and status reports on other threads.
    */
   volatile DeleteListener deleteListener;

   volatile CacheSource.StatusListener statusListener;

   /**
    * LinkedHashMap keeps first-insertion order, so writeTo writes entries in that order and a file
    * read back keeps it.
    */
   private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();

   /**
    * A mutable record that callers never see directly: getItem builds a CacheItem from it, and
    * merge works on copies.
    */
   private static class Entry
   {
      String path = "";
      boolean downloaded;
      CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
      int progress;

      /**
       * merge copies the other map's entries so that two maps guarded by different locks never
       * share one Entry.
       */
      Entry copy()
      {
         Entry entry = new Entry();
         entry.path = this.path;
         entry.downloaded = this.downloaded;
         entry.status = this.status;
         entry.progress = this.progress;
         return entry;
      }
   }

   public AudioCacheMap(DeleteListener deleteListener)
   {
      this.deleteListener = deleteListener;
   }

   // the entry for the URI, created when missing; called with the lock held
   private Entry entry(String uri)
   {
      Entry entry = this.entries.get(uri);
      if (entry == null)
      {
         entry = new Entry();
         this.entries.put(uri, entry);
      }
      return entry;
   }

   public synchronized boolean contains(String uri)
   {
      return this.entries.containsKey(uri);
   }

   // true when the entry records a kept (downloaded or pinned) file
   public synchronized boolean hasFile(String uri)
   {
      Entry entry = this.entries.get(uri);
      return entry != null && entry.downloaded;
   }

   // the path of the entry's file, or "" when none is recorded
   public synchronized String getPath(String uri)
   {
      Entry entry = this.entries.get(uri);
      return entry != null ? entry.path : "";
   }

   public synchronized void setPath(String uri, String path)
   {
      // Null is stored as "" because writeUTF would fail on null. getPath and the comparisons in
      // merge and isPathTaken therefore never see null.
      this.entry(uri).path = path != null ? path : "";
   }

   public String getFolder()
   {
      // Computed on every call, since the storage directory is asked for each time.
      return new File(Environment.getExternalStorageDirectory(), FOLDER).getAbsolutePath();
   }

   /**
    * A path in the download folder named after the last part of the URI. A name that is taken,
    * on disk or by another entry, gets a number: "a.mp3", then "a-1.mp3", "a-2.mp3" and so on.
    */
   public synchronized String createPath(String uri)
   {
      String name = uri;
      int query = name.indexOf('?');
      // The query is cut first, so ".../a.mp3?x=1" gives the name "a.mp3".
      if (query >= 0) name = name.substring(0, query);
      // Every character other than letters, digits, dot, underscore and dash becomes an
      // underscore; for example, "my file.mp3" becomes "my_file.mp3". A URI ending in "/" leaves
      // an empty name here.
      name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
      // An empty name becomes "audio", and a hidden name such as ".mp3" becomes "audio.mp3", so
      // the file is neither nameless nor hidden.
      if (name.length() == 0 || name.startsWith(".")) name = "audio" + name;

      // The split needs dot > 0, so it only happens at a dot after the first character. "a.b.mp3"
      // gives base "a.b" and extension ".mp3", while "track" gets no extension.
      int dot = name.lastIndexOf('.');
      String base = dot > 0 ? name.substring(0, dot) : name;
      String extension = dot > 0 ? name.substring(dot) : "";

      File folder = new File(this.getFolder());
      File target = new File(folder, name);
      // Both disk and the other entries are checked while the lock is held, but the URI's own
      // recorded path is not counted. The file itself is not created here, so a name is reserved
      // only once setPath records it.
      for (int n = 1; target.exists() || this.isPathTaken(target.getAbsolutePath(), uri); n++)
         target = new File(folder, base + "-" + n + extension);
      return target.getAbsolutePath();
   }

   // true when another entry records the path; called with the lock held
   private boolean isPathTaken(String path, String uri)
   {
      for (Map.Entry<String, Entry> e : this.entries.entrySet())
      {
         if (!e.getKey().equals(uri) && e.getValue().path.equals(path)) return true;
      }
      return false;
   }

   public synchronized void setDownloaded(String uri, boolean downloaded)
   {
      this.entry(uri).downloaded = downloaded;
   }

   public synchronized CacheItem.CacheStatus getStatus(String uri)
   {
      Entry entry = this.entries.get(uri);
      return entry != null ? entry.status : CacheItem.CacheStatus.NONE;
   }

   public void setStatus(String uri, CacheItem.CacheStatus status)
   {
      boolean changed;
      synchronized (this)
      {
         Entry entry = this.entry(uri);
         // The listener hears only of a real change: setting PAUSED twice reports once.
         changed = entry.status != status;
         entry.status = status;
      }
      if (changed) this.reportStatus(uri, status);
   }

   public synchronized int getProgress(String uri)
   {
      Entry entry = this.entries.get(uri);
      return entry != null ? entry.progress : 0;
   }

   public synchronized void setProgress(String uri, int progress)
   {
      this.entry(uri).progress = progress;
   }

   /**
    * The progress is stored even when the status is unchanged, but only a status change is
    * reported.
    */
   public void setProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status)
   {
      boolean changed;
      synchronized (this)
      {
         Entry entry = this.entry(uri);
         entry.progress = progress;
         changed = entry.status != status;
         entry.status = status;
      }
      if (changed) this.reportStatus(uri, status);
   }

   private void reportStatus(String uri, CacheItem.CacheStatus status)
   {
      // The volatile field is read once into a local, since it may be cleared between the check
      // and the call.
      CacheSource.StatusListener listener = this.statusListener;
      if (listener != null) listener.onStatusChanged(uri, status);
   }

   public synchronized CacheItem getItem(String uri)
   {
      Entry entry = this.entries.get(uri);
      // An unknown URI gets CacheItem.empty() rather than a new entry, so reading never grows the
      // map.
      if (entry == null) return CacheItem.empty();
      return new CacheItem(uri, entry.downloaded, entry.status);
   }

   /**
    * Folds the other map's entries into this one; the other map's entry wins for a URI both hold,
    * unless only this map's entry has a kept file. When both keep a file under different paths,
    * this map's file is deleted and the deletion goes to the delete listener.
    */
   public void merge(AudioCacheMap other)
   {
      Map<String, Entry> incoming;
      // The other map is copied under its own lock, and that lock is released before this map's
      // lock is taken. The two locks are never held together, so two maps merging into each other
      // at the same time cannot deadlock.
      synchronized (other)
      {
         incoming = new LinkedHashMap<String, Entry>();
         for (Map.Entry<String, Entry> e : other.entries.entrySet())
            incoming.put(e.getKey(), e.getValue().copy());
      }

      List<String[]> replaced = new ArrayList<String[]>();
      synchronized (this)
      {
         for (Map.Entry<String, Entry> e : incoming.entrySet())
         {
            Entry mine = this.entries.get(e.getKey());
            Entry theirs = e.getValue();
            if (mine != null && mine.downloaded && !theirs.downloaded) continue;
            // For example, if mine is {downloaded, "/x/a.mp3"} and theirs is {downloaded,
            // "/x/a-1.mp3"}, theirs is taken and "/x/a.mp3" is queued for deletion. The same path
            // on both sides, or an empty path on mine, deletes nothing.
            if (mine != null && mine.downloaded && mine.path.length() > 0 && !mine.path.equals(theirs.path))
               replaced.add(new String[] { e.getKey(), mine.path });
            // Theirs replaces the whole entry, status and progress included. An existing URI keeps
            // its old place in the order.
            this.entries.put(e.getKey(), theirs);
         }
      }

      for (final String[] deletion : replaced)
      {
         // Deletions start only after the lock is released, with one task per displaced file.
         new FileDeleteTask(new FileDeleteTask.DeleteCallback()
         {
            @Override public void onDeleteResult(boolean ok)
            {
               DeleteListener listener = AudioCacheMap.this.deleteListener;
               if (listener != null) listener.onDeleteFinished(deletion[0], deletion[1], ok);
            }
         }).execute(deletion[1]);
      }
   }

   // writes the entries in the cache file format
   public void writeTo(OutputStream stream) throws IOException
   {
      // The stream is flushed but not closed, because the caller owns it.
      DataOutputStream out = new DataOutputStream(stream);
      synchronized (this)
      {
         out.writeInt(FILE_FORMAT);
         // The count and the entries are written under one lock, so the count always matches the
         // entries that follow it.
         out.writeInt(this.entries.size());
         for (Map.Entry<String, Entry> e : this.entries.entrySet())
         {
            Entry entry = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(entry.path);
            out.writeBoolean(entry.downloaded);
            // Each status is stored by its enum name, so readFrom rejects a file whose status name
            // no longer matches any CacheStatus constant.
            out.writeUTF(entry.status.name());
            out.writeInt(entry.progress);
         }
      }
      out.flush();
   }

   // adds the entries read from the cache file format
   public void readFrom(InputStream stream) throws IOException
   {
      DataInputStream in = new DataInputStream(stream);
      if (in.readInt() != FILE_FORMAT) throw new IOException("Not an audio cache file");
      // A negative count reads no entries.
      int count = in.readInt();
      // Entries are collected first and then added in one step under the lock, so a stream that
      // fails partway adds nothing.
      Map<String, Entry> read = new LinkedHashMap<String, Entry>();
      for (int i = 0; i < count; i++)
      {
         String uri = in.readUTF();
         Entry entry = new Entry();
         entry.path = in.readUTF();
         entry.downloaded = in.readBoolean();
         try
         {
            entry.status = CacheItem.CacheStatus.valueOf(in.readUTF());
         }
         catch (IllegalArgumentException e)
         {
            throw new IOException("Unknown cache status", e);
         }
         entry.progress = in.readInt();
         read.put(uri, entry);
      }
      synchronized (this)
      {
         // Read entries overwrite entries for the same URI already in the map, and all other
         // entries stay.
         this.entries.putAll(read);
      }
   }
}
