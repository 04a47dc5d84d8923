/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev873048.app1064954;

import android.widget.Toast;

final class Audioplayer_1599571036_332f748413$19 implements Runnable {

    final Audioplayer_1599571036_332f748413 outer;

    Audioplayer_1599571036_332f748413$19(Audioplayer_1599571036_332f748413 activity) {
        super();
        this.outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
