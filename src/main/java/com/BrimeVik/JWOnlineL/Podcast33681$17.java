package com.BrimeVik.JWOnlineL;

/**
 * Shows the track-info dialog using only the title and description of item.
 */
final class Podcast33681$17
    implements Runnable {

    final Podcast33681 this$0;
    final AudioItem item;

    Podcast33681$17(Podcast33681 this$0, AudioItem audioitem)
    {
        super();
        
        this.this$0 = this$0;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Podcast33681.clearTrackInfo(this$0);
        Podcast33681.refreshList(this$0);
        
        this$0.trackInfoTitle = item.title;
        // Empty strings rather than null, matching the case where no track info was found.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Podcast33681.bindTrackInfoFields(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
