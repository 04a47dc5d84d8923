/*
 * Removes dialog 3 and shows a long toast with the string saying the track info could not be
 * obtained.
 */
package com.mivorio.dev873048.app1064954;

import android.widget.Toast;

final class Audioplayer_1599571108_b54abdd4c6$19 implements Runnable {
    final Audioplayer_1599571108_b54abdd4c6 player;

    @Override
    public void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1599571108_b54abdd4c6$19(final Audioplayer_1599571108_b54abdd4c6 player) {
                super();
                this.player = player;
    }

}
