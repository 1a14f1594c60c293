/*
 * Passes the outcome of a MetadataFetchTask for one stream item to Podcast33678. A result goes
 * straight to showTrackInfo, and an error with code -3 or -1 stores its url in lastBadHtml.
 */
package com.BrimeVik.JWOnlineL;

final class Podcast33678_TrackInfoMetadataListener
implements MetadataFetchTask.ResultListener {
    final Podcast33678 podcast;
    final AudioItem item;

    Podcast33678_TrackInfoMetadataListener(Podcast33678 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult playlistResult) {
        // The result may be null or the empty instance, and showTrackInfo is left to handle both.
        this.podcast.showTrackInfo(this.item, playlistResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the HTML; every other error code is ignored.
        if (code != -3 && code != -1) {
            return;
        }
        this.podcast.lastBadHtml = url;
    }
}
