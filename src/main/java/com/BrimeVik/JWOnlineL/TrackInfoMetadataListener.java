package com.BrimeVik.JWOnlineL;

// Hands fetched metadata for the selected item to the track info display
final class TrackInfoMetadataListener implements MetadataFetchTask.ResultListener {
	final Podcast33682 podcast;
	final AudioItem item;

	TrackInfoMetadataListener(final Podcast33682 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onResult(final PlaylistResult result) {
		// The result is passed on unchanged for showTrackInfo to display.
		this.podcast.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(final String url, final int errorStatus) {
		// only the error statuses -3 and -1 keep the stream URL
		if (errorStatus != -3 && errorStatus != -1) {
			return;
		}
		// Other error statuses leave the URL stored earlier in place.
		this.podcast.lastBadHtml = url;
	}
}
