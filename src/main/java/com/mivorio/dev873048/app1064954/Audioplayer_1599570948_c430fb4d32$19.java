/*
 * Closes the owner's track info retrieval dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev873048.app1064954;

import android.widget.Toast;

final class Audioplayer_1599570948_c430fb4d32$19 implements Runnable {
    final Audioplayer_1599570948_c430fb4d32 owner;

    Audioplayer_1599570948_c430fb4d32$19(final Audioplayer_1599570948_c430fb4d32 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        // 3: track info retrieval dialog
        owner.removeDialog(3);
        // The owner serves as the Context for the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
