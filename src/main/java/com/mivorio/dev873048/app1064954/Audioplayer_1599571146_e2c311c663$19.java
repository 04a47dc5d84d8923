/*
 * Removes dialog 3 on the outer player and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev873048.app1064954;

import android.widget.Toast;

final class Audioplayer_1599571146_e2c311c663$19 implements Runnable {

    final /* synthetic */ Audioplayer_1599571146_e2c311c663 outer;

    Audioplayer_1599571146_e2c311c663$19(Audioplayer_1599571146_e2c311c663 audioplayer_1599571146_e2c311c663) {
        this.outer = audioplayer_1599571146_e2c311c663;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The outer player serves as the Context for the toast.
        android.widget.Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
