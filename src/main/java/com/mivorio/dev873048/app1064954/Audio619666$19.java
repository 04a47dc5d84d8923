/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev873048.app1064954;

import android.widget.Toast;

final class Audio619666$19 implements Runnable {

	final Audio619666 audio;

	Audio619666$19(Audio619666 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
