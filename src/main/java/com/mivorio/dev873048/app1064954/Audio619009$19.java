package com.mivorio.dev873048.app1064954;

import android.widget.Toast;

final class Audio619009$19 implements Runnable
{
final Audio619009 outer;

Audio619009$19(Audio619009 paramAudio)
{
outer = paramAudio;
}

@Override
public final void run()
{
outer.removeDialog(3);
// Removes dialog 3 first. The 1 passed to makeText is Toast.LENGTH_LONG.
Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
}
}
