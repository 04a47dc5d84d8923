/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev873048.app1064954;

import android.widget.Toast;

final class Audio619657$19 implements Runnable {

    final Audio619657 outer;

    Audio619657$19(Audio619657 audio619657) {
        outer = audio619657;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
