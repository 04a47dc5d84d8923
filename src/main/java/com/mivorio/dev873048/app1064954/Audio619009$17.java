/*
 * Handles track info arriving for an item. It dismisses dialog 3, clears the outer page's pending
 * loader and item, and fills the outer's track-info fields from the item and, when present, the
 * artist, album and year. It then resets scrolling and shows dialog 2.
 */
package com.mivorio.dev873048.app1064954;

final class Audio619009$17 implements TrackInfoListener
{
  final Audio619009 outer;
  final AudioItem item;

  Audio619009$17(Audio619009 page, AudioItem audioItem)
  {
    outer = page;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    outer.metadataLoader = null; outer.pendingItem = null;
    outer.trackInfoTitle = item.title;
    // A null result still shows dialog 2, with only the title and description filled.
    if (trackInfo != null)
    {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.showingTrackInfo = true;
    outer.trackInfoScrollY = 0;
    outer.showDialog(2);
  }
}
