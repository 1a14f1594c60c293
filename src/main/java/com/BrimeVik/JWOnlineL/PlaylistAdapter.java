/*
 * Binds each position of the held playlist to a row built from the given layout. A text view whose
 * value is empty is hidden, and the progress bar shows only when both a saved position and a
 * duration exist. The playlist and the cache source can be swapped at any time through their
 * setters, each of which redraws every row. Rows look their views up by id, so a layout may leave
 * any of them out and binding skips the missing ones. Taps and long presses report the row's
 * current adapter position.
 */
package com.BrimeVik.JWOnlineL;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

/**
 * One row per episode of the playlist, in the row layout it is given: title, date, duration, the
 * cache status and the saved playback position from the CacheSource. A tap goes to the click
 * listener; a long press opens the row's context menu, filled by the menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

   public interface EpisodeClickListener {
      void onEpisodeClick(int position);
   }

   public interface EpisodeMenuListener {
      void onCreateEpisodeMenu(ContextMenu menu, int position);
   }

   /**
    * Used for status labels and for date formatting in the device's settings.
    */
   private final Context context;
   private final EpisodeClickListener clickListener;
   private final EpisodeMenuListener menuListener;
   /**
    * Any layout carrying some of the episode_* ids; views it lacks are null and are skipped.
    */
   private final int rowLayout;
   private Playlist playlist;
   private CacheSource cacheSource;

   public PlaylistAdapter(Context context, EpisodeClickListener clickListener,
      EpisodeMenuListener menuListener, Playlist playlist, CacheSource cacheSource, int rowLayout) {
      this.context = context;
      this.clickListener = clickListener;
      this.menuListener = menuListener;
      this.playlist = playlist;
      this.cacheSource = cacheSource;
      this.rowLayout = rowLayout;
   }

   /**
    * null is allowed; the list then shows no rows.
    */
   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
      notifyDataSetChanged();
   }

   // Null while no cache service is bound; the rows then show no status.
   public void setCacheSource(CacheSource cacheSource) {
      this.cacheSource = cacheSource;
      notifyDataSetChanged();
   }

   public AudioItem getItem(int position) {
      return (playlist != null) ? playlist.getItem(position) : null;
   }

   @Override
   public int getItemCount() {
      // Follows the playlist's live size, so changes to it show only after a notify call.
      return (playlist != null) ? playlist.size() : 0;
   }

   @Override
   public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View row = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
      return new RowHolder(row);
   }

   @Override
   public void onBindViewHolder(RowHolder holder, int position) {
      AudioItem item = getItem(position);
      if (item == null)
         return;
      setText(holder.title, item.title);
      setText(holder.date, formatDate(item.date));
      // A duration of 0 means unknown and hides the view.
      setText(holder.duration, (item.duration > 0) ? TimeFormat.formatDuration(item.duration) : null);

      // Without a cache source every row's status view is hidden.
      CacheItem.CacheStatus status = (cacheSource != null) ? cacheSource.getStatus(item.uri) : null;
      // NONE is the plain state of an episode, so it gets no label.
      boolean showStatus = (status != null) && (status != CacheItem.CacheStatus.NONE);
      setText(holder.status, showStatus ? status.getLabel(context) : null);

      if (holder.progress != null) {
         // The saved playback position in ms, shown against the episode's length.
         int savedPosition = (cacheSource != null) ? cacheSource.getProgress(item.uri) : -1;
         // The position is -1 without a cache source, which fails the test and hides the bar.
         if ((savedPosition > 0) && (item.duration > 0)) {
            // item.duration is in seconds and the saved position in ms, so the max is scaled by
            // 1000; for example 1800 s and 900000 ms show the bar half full.
            holder.progress.setMax(item.duration * 1000);
            holder.progress.setProgress(savedPosition);
            // Visibility is set in both branches because rows are recycled; otherwise a bar from
            // an earlier episode could remain.
            holder.progress.setVisibility(View.VISIBLE);
         }
         else
            holder.progress.setVisibility(View.GONE);
      }
   }

   // A date that does not parse is shown as it is stored.
   private String formatDate(String date) {
      if ((date == null) || (date.length() == 0))
         return null;
      Date parsed = DateParser.parse(date);
      if (parsed == null)
         return date;
      // Date only, with month and weekday names abbreviated, in the device's locale.
      return DateUtils.formatDateTime(context, parsed.getTime(),
         DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
   }

   // An empty text hides its view.
   private static void setText(TextView view, CharSequence text) {
      if (view == null)
         return;
      boolean empty = (text == null) || (text.length() == 0);
      // Cleared as well as hidden, so a recycled row carries no old text.
      view.setText(empty ? "" : text);
      view.setVisibility(empty ? View.GONE : View.VISIBLE);
   }

   final class RowHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {
      final TextView title, date, duration, status;
      final ProgressBar progress;

      RowHolder(View row) {
         super(row);
         // findViewById gives null for ids the layout lacks; every later use checks for that.
         title = row.findViewById(R.id.episode_title);
         date = row.findViewById(R.id.episode_date);
         duration = row.findViewById(R.id.episode_duration);
         status = row.findViewById(R.id.episode_status);
         progress = row.findViewById(R.id.episode_progress);
         row.setOnClickListener(this);
         // A long press opens the context menu, which the menu listener fills.
         row.setOnCreateContextMenuListener(this);
      }

      @Override
      public void onClick(View v) {
         // The position is read when the tap happens rather than at bind time, so it stays right
         // after rows move; it is NO_POSITION while a layout change is pending.
         int position = getAdapterPosition();
         if ((clickListener != null) && (position != RecyclerView.NO_POSITION))
            clickListener.onEpisodeClick(position);
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
         // Same position rule as onClick; without a menu listener the menu stays empty.
         int position = getAdapterPosition();
         if ((menuListener != null) && (position != RecyclerView.NO_POSITION))
            menuListener.onCreateEpisodeMenu(menu, position);
      }
   }
}
