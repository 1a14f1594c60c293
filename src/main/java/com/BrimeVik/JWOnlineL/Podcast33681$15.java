package com.BrimeVik.JWOnlineL;

/**
 * Passes a successful result for item to the owning instance. On failure it may keep the returned
 * page in lastBadHtml.
 */
final class Podcast33681$15 implements MetadataFetchTask.ResultListener {

    final Podcast33681 this$0;
    
    final AudioItem item;

    Podcast33681$15(Podcast33681 this$0, AudioItem audioitem) {
        super();
        
        this.this$0 = this$0;
        item = audioitem;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        this$0.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String badHtml, int resultCode) {
        // Only result codes -3 and -1 keep the returned page.
        if (resultCode == -3 ||
            resultCode == -1) {
            // Other codes leave lastBadHtml unchanged, so it can still hold the page from an
            // earlier failure.
            this$0.lastBadHtml = badHtml;
        }
    }
}
