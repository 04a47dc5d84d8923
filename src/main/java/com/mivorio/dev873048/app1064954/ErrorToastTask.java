/*
 * Runnable that, when run, removes the activity's dialog 3 and shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.mivorio.dev873048.app1064954;

import android.widget.Toast;

final class ErrorToastTask implements Runnable {

    final Audioplayer_1599571563_37dff7f597 activity;

    ErrorToastTask(Audioplayer_1599571563_37dff7f597 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, com.mivorio.dev873048.app1064954.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
