/*
 * Receives the result of a track-info lookup for one AudioItem and fills Podcast33678's info
 * fields from it. Title and description always come from the item; artist, album and year come
 * from the TrackInfo when one is given. It then shows info dialog 2 in place of progress dialog 3.
 */
package com.BrimeVik.JWOnlineL;

final class Podcast33678_TrackInfoLoadCallback
implements TrackInfoCallback {
    final Podcast33678 podcast;
    final AudioItem item;

    Podcast33678_TrackInfoLoadCallback(Podcast33678 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.podcast.removeDialog(3);
        // The lookup is over, so its state is cleared before any field is written.
        Podcast33678.clearTrackInfo(this.podcast);
        // The title is the item's even when TrackInfo is present; the TrackInfo's own fields
        // beyond artist, album and year are not used.
        this.podcast.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year become empty strings, not null.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // Always blank in this path, whatever trackInfo holds.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // New info starts at the top of the dialog.
        Podcast33678.resetTrackInfoScroll(this.podcast);
        // Here the flag is set before the title is shown, unlike the fallback runnable.
        this.podcast.showingTrackInfo = true;
        Podcast33678.refreshList(this.podcast);
        this.podcast.showDialog(2);
    }
}
