package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599570907_538977084b$17 implements TrackInfoListener
{
	final Audioplayer_1599570907_538977084b this$0;
	final AudioItem val$item;
	
	Audioplayer_1599570907_538977084b$17(Audioplayer_1599570907_538977084b outerthis, AudioItem audioitem)
	{
		this$0 = outerthis;
		val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.trackInfoTitle = val$item.title;
		// A null result still shows the dialog. Artist, album and year are cleared so values from
		// an earlier track do not linger.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
