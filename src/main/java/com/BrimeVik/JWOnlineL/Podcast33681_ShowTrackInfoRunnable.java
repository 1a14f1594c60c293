/*
 * Runnable that replaces dialog 3 with dialog 2 on podcast, showing track info built from item
 * alone. It copies item's title and description and leaves artist, album, year and shoutcast
 * empty. Every field is set before showingTrackInfo turns true and dialog 2 is shown.
 */
package com.BrimeVik.JWOnlineL;

/**
 * Shows the track-info dialog using only the title and description of item.
 */
final class Podcast33681_ShowTrackInfoRunnable
    implements Runnable {

    final Podcast33681 podcast;
    final AudioItem item;

    Podcast33681_ShowTrackInfoRunnable(Podcast33681 podcast, AudioItem audioitem)
    {
        super();
        
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Podcast33681.clearTrackInfo(podcast);
        Podcast33681.refreshList(podcast);
        
        // Unlike Podcast33681_TrackInfoLoadCallback, this refreshes the list before the fields are
        // filled, not after.
        podcast.trackInfoTitle = item.title;
        // Empty strings rather than null, matching the case where no track info was found.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast33681.resetTrackInfoScroll(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
