/*
 * Closes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.mivorio.dev873048.app1064954;

import android.widget.Toast;

final class Audioplayer_1599571186_d9849d42b8$19 implements Runnable {
    final Audioplayer_1599571186_d9849d42b8 owner;

    Audioplayer_1599571186_d9849d42b8$19(final Audioplayer_1599571186_d9849d42b8 outer) {
        this.owner = outer;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
