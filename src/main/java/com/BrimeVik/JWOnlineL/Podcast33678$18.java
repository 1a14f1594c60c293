package com.BrimeVik.JWOnlineL;

import android.widget.Toast;

final class Podcast33678$18
implements Runnable {
    final /* synthetic */ Podcast33678 this$0;

    Podcast33678$18(Podcast33678 podcast33678) {
        this.this$0 = podcast33678;
    }

    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
