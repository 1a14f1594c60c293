/*
 * Runnable for a failed track-info lookup. Unlike the success paths, it sets no track-info field
 * and shows no dialog 2, so showingTrackInfo keeps whatever value it had.
 */
package com.BrimeVik.JWOnlineL;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user with a long toast that track info could not be fetched.
 */
final class Podcast33681_TrackInfoErrorRunnable
    implements Runnable {

    final Podcast33681 podcast;

    Podcast33681_TrackInfoErrorRunnable(Podcast33681 podcast)
    {
        super();
        
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
             .show();
    }
}
