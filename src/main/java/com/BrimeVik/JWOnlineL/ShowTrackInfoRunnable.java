package com.BrimeVik.JWOnlineL;

// Shows the track info dialog with only the item's own title and description
final class ShowTrackInfoRunnable implements Runnable {
	final Podcast33682 podcast;
	final AudioItem item;

	ShowTrackInfoRunnable(final Podcast33682 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Podcast33682.clearTrackInfo(this.podcast);
		// Unlike TrackInfoLoadCallback, the list is refreshed before the fields are set and before
		// showingTrackInfo becomes true.
		Podcast33682.refreshList(this.podcast);
		this.podcast.trackInfoTitle = this.item.title;
		// No track info is looked up, so these fields stay blank.
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		Podcast33682.resetTrackInfoScroll(this.podcast);
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
