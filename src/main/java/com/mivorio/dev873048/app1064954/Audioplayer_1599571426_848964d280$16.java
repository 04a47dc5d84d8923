/*
 * Forwards the result of a Downloader request for one audio item to the player: a ShoutcastInfo
 * result is shown as that item's track info.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571426_848964d280$16
	implements Downloader.ResultListener
{

	final Audioplayer_1599571426_848964d280 player;
	final AudioItem item;

	Audioplayer_1599571426_848964d280$16(Audioplayer_1599571426_848964d280 player1, AudioItem audioitem)
	{
		player = player1;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		player.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String s, int i)
	{
		// keep the response text for error codes -3 and -1
		if (i == -3 || i == -1)
		{
			// Any other error code is dropped with no effect.
			player.lastBadHtml = s;
		}
	}
}
