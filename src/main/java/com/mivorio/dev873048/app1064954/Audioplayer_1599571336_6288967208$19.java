/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev873048.app1064954;

import android.widget.Toast;

final class Audioplayer_1599571336_6288967208$19 implements Runnable {
	final Audioplayer_1599571336_6288967208 owner;

	Audioplayer_1599571336_6288967208$19 (Audioplayer_1599571336_6288967208 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The owner serves as the Context for the toast.
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
