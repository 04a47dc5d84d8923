package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599570907_538977084b$18 implements Runnable
{
	final Audioplayer_1599570907_538977084b this$0;
	final AudioItem val$item;
	
	Audioplayer_1599570907_538977084b$18(Audioplayer_1599570907_538977084b outerthis, AudioItem audioitem)
	{
		this$0 = outerthis;
		val$item = audioitem;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
