/*
 * TrackInfoCallback for a tag lookup started for item. When the result comes, it drops dialog 3,
 * clears and then refills podcast's track-info fields, and opens dialog 2. The tags the task read
 * are merged with item's own title and description, and shoutcast is always empty on this path.
 */
package com.BrimeVik.JWOnlineL;

/**
 * Fills the track-info fields for item, then replaces dialog 3 with dialog 2.
 */
final class Podcast33681_TrackInfoLoadCallback
    implements TrackInfoCallback {

    final Podcast33681 podcast;
    final AudioItem item;

    Podcast33681_TrackInfoLoadCallback(Podcast33681 podcast, AudioItem audioitem)
    {
        super();
        
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        podcast.removeDialog(3);
        Podcast33681.clearTrackInfo(podcast);
        // The title and description always come from item, whether or not trackInfo was found.
        podcast.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with an empty artist, album and year rather
        // than null.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast33681.resetTrackInfoScroll(podcast);
        podcast.showingTrackInfo = true;
        // The list is refreshed only after every field is set and showingTrackInfo is true.
        Podcast33681.refreshList(podcast);
        podcast.showDialog(2);
    }
}
