/*
 * Runnable that drops progress dialog 3 and shows a long toast saying the track info could not be
 * had.
 */
package com.BrimeVik.JWOnlineL;

import android.widget.Toast;

final class Podcast33678_TrackInfoErrorRunnable
implements Runnable {
    final Podcast33678 podcast;

    Podcast33678_TrackInfoErrorRunnable(Podcast33678 podcast) {
        this.podcast = podcast;
    }

    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
