/*
 * Runnable that replaces dialog 3 with a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev873048.app1064954;

import android.widget.Toast;

final class Audio619009$19 implements Runnable
{
final Audio619009 outer;

Audio619009$19(Audio619009 page)
{
outer = page;
}

@Override
public final void run()
{
outer.removeDialog(3);
// Removes dialog 3 first.
Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
