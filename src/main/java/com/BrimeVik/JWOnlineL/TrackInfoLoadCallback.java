package com.BrimeVik.JWOnlineL;

// Fills the track info fields from the loaded track info and shows the track info dialog
final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Podcast33682 podcast;
	final AudioItem item;

	TrackInfoLoadCallback(final Podcast33682 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.podcast.removeDialog(3);
		Podcast33682.clearTrackInfo(this.podcast);
		this.podcast.trackInfoTitle = this.item.title;
		// A null trackInfo gives empty artist, album and year rather than nulls.
		if (trackInfo != null) {
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		Podcast33682.resetTrackInfoScroll(this.podcast);
		this.podcast.showingTrackInfo = true;
		// The list is refreshed only after showingTrackInfo is set.
		Podcast33682.refreshList(this.podcast);
		this.podcast.showDialog(2);
	}
}
