/*
 * Passes a finished Shoutcast info download for one audio item to the player screen's
 * showTrackInfo. On error codes -3 or -1 it keeps the error text in lastBadHtml.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599570907_538977084b$16 implements Downloader.ResultListener
{
	final Audioplayer_1599570907_538977084b outer;
	final AudioItem item;
	
	Audioplayer_1599570907_538977084b$16(Audioplayer_1599570907_538977084b outerthis, AudioItem audioitem)
	{
		outer = outerthis;
		item = audioitem;
	}
	
	@Override
	public final void onResult(ShoutcastInfo audioresult)
	{
		outer.showTrackInfo(item, audioresult);
	}
	
	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
			outer.lastBadHtml = s;
	}
}
