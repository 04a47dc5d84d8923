/*
 * Runs the same steps the track-info listener takes for a null result: removes dialog 3, clears
 * the pending lookup, takes title and description from the item with empty artist, album, year and
 * shoutcast fields, and shows dialog 2.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571426_848964d280$18
    implements Runnable
{

    final Audioplayer_1599571426_848964d280 player;
    final AudioItem item;

    Audioplayer_1599571426_848964d280$18(Audioplayer_1599571426_848964d280 player1, AudioItem audioitem)
    {
        player = player1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        player.trackInfoTask = null;
        player.pendingInfoItem = null;
        player.trackInfoScrollY = 0;
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
