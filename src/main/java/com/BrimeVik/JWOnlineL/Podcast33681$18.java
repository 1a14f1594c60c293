package com.BrimeVik.JWOnlineL;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user with a long toast that track info could not be fetched.
 */
final class Podcast33681$18
    implements Runnable {

    final Podcast33681 this$0;

    Podcast33681$18(Podcast33681 this$0)
    {
        super();
        
        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
             .show();
    }
}
