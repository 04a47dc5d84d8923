/*
 * Runnable that removes dialog 3 from Audio619663 and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.mivorio.dev873048.app1064954;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	final Audio619663 audio;

	TrackInfoFailedTask(final Audio619663 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
