/*
 * Runnable that shows dialog 2 for an item without fetched metadata. It removes dialog 3, drops
 * the pending loader and item, takes the title and description from the item, and blanks the other
 * fields.
 */
package com.mivorio.dev873048.app1064954;

final class Audio619009$18 implements Runnable
{
  final Audio619009 outer;
  final AudioItem item;

  Audio619009$18(Audio619009 page, AudioItem audioItem)
  {
    outer = page;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.metadataLoader = null; outer.pendingItem = null;
    outer.trackInfoScrollY = 0;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
