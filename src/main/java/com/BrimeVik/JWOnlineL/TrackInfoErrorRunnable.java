package com.BrimeVik.JWOnlineL;

import android.widget.Toast;

// Removes dialog 3 and shows a toast that the track info could not be got
final class TrackInfoErrorRunnable implements Runnable {
	final Podcast33682 podcast;

	TrackInfoErrorRunnable(final Podcast33682 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed here too, before the toast is shown.
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
