/*
 * Runnable that shows an item's own title and description in Podcast33678's info dialog. It
 * replaces progress dialog 3 with info dialog 2, with no looked-up track info.
 */
package com.BrimeVik.JWOnlineL;

final class Podcast33678_ShowTrackInfoRunnable
implements Runnable {

    final Podcast33678 podcast;
    final AudioItem item;

    Podcast33678_ShowTrackInfoRunnable(Podcast33678 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Shows the item's own title and description with every other track field blank, without
     * asking for track info.
     */
    public final void run() {
        // The progress dialog goes first, so only the info dialog remains.
        this.podcast.removeDialog(3);
        // The pending lookup state is cleared before the fields are written.
        Podcast33678.clearTrackInfo(this.podcast);
        Podcast33678.refreshList(this.podcast);

        // Title and description come from the item; the four other fields are blanked so earlier
        // values don't show.
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        
        Podcast33678.resetTrackInfoScroll(this.podcast);
        // Set before showDialog(2), so the screen sees the new fields.
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
