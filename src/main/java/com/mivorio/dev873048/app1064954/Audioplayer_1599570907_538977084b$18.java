/*
 * Opens the track-info dialog for one item with only title and description filled. It removes
 * dialog 3, blanks artist, album, year and Shoutcast text, resets scroll to 0 and shows dialog 2.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599570907_538977084b$18 implements Runnable
{
	final Audioplayer_1599570907_538977084b outer;
	final AudioItem item;
	
	Audioplayer_1599570907_538977084b$18(Audioplayer_1599570907_538977084b outerthis, AudioItem audioitem)
	{
		outer = outerthis;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
