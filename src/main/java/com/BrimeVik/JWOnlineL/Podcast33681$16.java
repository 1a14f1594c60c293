package com.BrimeVik.JWOnlineL;

/**
 * Fills the track-info fields for item, then replaces dialog 3 with dialog 2.
 */
final class Podcast33681$16
    implements TrackInfoCallback {

    final Podcast33681 this$0;
    final AudioItem item;

    Podcast33681$16(Podcast33681 this$0, AudioItem audioitem)
    {
        super();
        
        this.this$0 = this$0;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        Podcast33681.clearTrackInfo(this$0);
        // The title and description always come from item, whether or not trackInfo was found.
        this$0.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with an empty artist, album and year rather
        // than null.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Podcast33681.bindTrackInfoFields(this$0);
        this$0.showingTrackInfo = true;
        Podcast33681.refreshList(this$0);
        this$0.showDialog(2);
    }
}
