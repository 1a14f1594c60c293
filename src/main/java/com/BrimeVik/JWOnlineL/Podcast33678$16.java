package com.BrimeVik.JWOnlineL;

final class Podcast33678$16
implements TrackInfoCallback {
    final /* synthetic */ Podcast33678 this$0;
    final /* synthetic */ AudioItem val$item;

    Podcast33678$16(Podcast33678 podcast33678, AudioItem audioItem) {
        this.this$0 = podcast33678;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        Podcast33678.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no track info, artist, album and year become empty strings, not null.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always blank in this path, whatever trackInfo holds.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Podcast33678.bindTrackInfoFields(this.this$0);
        // Here the flag is set before the title is shown, unlike the fallback runnable.
        this.this$0.showingTrackInfo = true;
        Podcast33678.refreshList(this.this$0);
        this.this$0.showDialog(2);
    }
}
