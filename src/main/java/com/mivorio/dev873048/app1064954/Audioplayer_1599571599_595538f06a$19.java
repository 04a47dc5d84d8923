/*
 * Runnable that closes dialog 3 and shows a long toast using the unable_to_get_track_info string.
 */
package com.mivorio.dev873048.app1064954;

import android.widget.Toast;

final class Audioplayer_1599571599_595538f06a$19 implements Runnable
{
    final Audioplayer_1599571599_595538f06a outer;

    Audioplayer_1599571599_595538f06a$19(Audioplayer_1599571599_595538f06a outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
