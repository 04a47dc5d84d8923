/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev873048.app1064954;

import android.widget.Toast;

final class Audio619664$19 implements Runnable {
    final Audio619664 activity;
	
	Audio619664$19(final Audio619664 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
