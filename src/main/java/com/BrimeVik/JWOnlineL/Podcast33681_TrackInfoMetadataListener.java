/*
 * Links a MetadataFetchTask back to podcast for the one item it was made for. Results go to
 * showTrackInfo, and errors can only record a URL. Because item is captured at construction, a
 * late result still reports on the item the lookup began with.
 */
package com.BrimeVik.JWOnlineL;

/**
 * Passes a successful result for item to the owning instance. On failure it may keep the stream's
 * URL in lastBadHtml.
 */
final class Podcast33681_TrackInfoMetadataListener implements MetadataFetchTask.ResultListener {

    final Podcast33681 podcast;
    
    final AudioItem item;

    Podcast33681_TrackInfoMetadataListener(Podcast33681 podcast, AudioItem audioitem) {
        super();
        
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        // result can be PlaylistResult.empty() when the task read nothing, as
        // TrackInfoTask.onPostExecute shows, and it is passed on unchecked.
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int resultCode) {
        // Only result codes -3 and -1 keep the stream URL.
        if (resultCode == -3 ||
            resultCode == -1) {
            // Other codes leave lastBadHtml unchanged, so it can still hold the URL from an
            // earlier failure.
            podcast.lastBadHtml = url;
        }
    }
}
