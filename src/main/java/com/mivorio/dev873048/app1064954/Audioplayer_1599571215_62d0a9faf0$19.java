/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev873048.app1064954;

import android.widget.Toast;

final class Audioplayer_1599571215_62d0a9faf0$19 implements Runnable  {
    final Audioplayer_1599571215_62d0a9faf0 outer;

    Audioplayer_1599571215_62d0a9faf0$19(Audioplayer_1599571215_62d0a9faf0 localAudioPlayer) {
        super();
        this.outer = localAudioPlayer;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        // The toast uses the player activity as its context.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
