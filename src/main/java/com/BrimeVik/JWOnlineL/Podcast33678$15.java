package com.BrimeVik.JWOnlineL;

final class Podcast33678$15
implements MetadataFetchTask.ResultListener {
    final /* synthetic */ Podcast33678 this$0;
    final /* synthetic */ AudioItem val$item;

    Podcast33678$15(Podcast33678 podcast33678, AudioItem audioItem) {
        this.this$0 = podcast33678;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(PlaylistResult playlistResult) {
        this.this$0.showTrackInfo(this.val$item, playlistResult);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 record the HTML; every other error code is ignored.
        if (code != -3 && code != -1) {
            return;
        }
        this.this$0.lastBadHtml = html;
    }
}
