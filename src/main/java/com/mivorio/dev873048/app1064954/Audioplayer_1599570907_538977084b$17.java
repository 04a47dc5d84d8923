/*
 * Receives track info for one audio item, removes dialog 3, fills the screen's track-info fields
 * and opens dialog 2. Title and description always come from the item, and scroll resets to 0.
 * With null track info, artist, album and year are blank.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599570907_538977084b$17 implements TrackInfoListener
{
	final Audioplayer_1599570907_538977084b outer;
	final AudioItem item;
	
	Audioplayer_1599570907_538977084b$17(Audioplayer_1599570907_538977084b outerthis, AudioItem audioitem)
	{
		outer = outerthis;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
