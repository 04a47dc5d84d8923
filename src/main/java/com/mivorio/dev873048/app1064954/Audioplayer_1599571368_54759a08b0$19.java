/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the player as the toast's context.
 */
package com.mivorio.dev873048.app1064954;

import android.widget.Toast;

final class ShowUnableToastRunnable implements Runnable {
    final Audioplayer_1599571368_54759a08b0 player;

    ShowUnableToastRunnable(Audioplayer_1599571368_54759a08b0 audioplayer_1599571368_54759a08b0) {
        player = audioplayer_1599571368_54759a08b0;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
