/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving the
 * player's track-info fields unchanged.
 */
package com.mivorio.dev873048.app1064954;

import android.widget.Toast;

final class Audioplayer_1599571426_848964d280$19
    implements Runnable
{

    final Audioplayer_1599571426_848964d280 player;

    Audioplayer_1599571426_848964d280$19(Audioplayer_1599571426_848964d280 player1)
    {
        player = player1;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
