/*
 * Closes dialog 3 and tells the user, with a long toast, that track info could not be obtained.
 */
package com.mivorio.dev873048.app1064954;

import android.widget.Toast;

final class Audioplayer_1599571255_6861559c31$19 implements Runnable {
    final Audioplayer_1599571255_6861559c31 outer;

    Audioplayer_1599571255_6861559c31$19(Audioplayer_1599571255_6861559c31 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
