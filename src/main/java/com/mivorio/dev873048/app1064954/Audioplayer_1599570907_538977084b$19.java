/*
 * Reports a failed track-info lookup with a long toast of the unable_to_get_track_info string,
 * shown with the player screen as its context.
 */
package com.mivorio.dev873048.app1064954;

import android.widget.Toast;

final class Audioplayer_1599570907_538977084b$19 implements Runnable
{
	final Audioplayer_1599570907_538977084b outer;
	
	Audioplayer_1599570907_538977084b$19(Audioplayer_1599570907_538977084b outerthis)
	{
		outer = outerthis;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// This only dismisses dialog 3 and shows a toast.
		Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
