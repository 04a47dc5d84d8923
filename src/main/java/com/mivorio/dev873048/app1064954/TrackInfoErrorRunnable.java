package com.mivorio.dev873048.app1064954;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio619659 this$0;

    TrackInfoErrorRunnable(Audio619659 audio619659) {
        this.this$0 = audio619659;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and reports the failure with a long toast instead.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
