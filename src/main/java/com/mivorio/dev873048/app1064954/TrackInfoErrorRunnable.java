/*
 * Removes dialog 3 on the Audio619659 activity and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev873048.app1064954;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio619659 outer;

    TrackInfoErrorRunnable(Audio619659 audio619659) {
        this.outer = audio619659;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
