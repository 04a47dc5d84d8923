/*
 * Receives track info for one audio item, fills the player's track-info fields from it and shows
 * dialog 2 after removing dialog 3. The item supplies title and description, and a null TrackInfo
 * leaves artist, album and year empty. Clearing trackInfoTask and pendingInfoItem marks the lookup
 * as finished.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571426_848964d280$17
    implements TrackInfoListener
{

    final Audioplayer_1599571426_848964d280 player;
    final AudioItem item;

    Audioplayer_1599571426_848964d280$17(Audioplayer_1599571426_848964d280 player1, AudioItem audioitem)
    {
        player = player1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        player.removeDialog(3);
        player.trackInfoTask = null;
        player.pendingInfoItem = null;
        player.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            player.trackInfoArtist = trackinfo.artist;
            player.trackInfoAlbum = trackinfo.album;
            player.trackInfoYear = trackinfo.year;
        } else
        {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.showingTrackInfo = true;
        player.trackInfoScrollY = 0;
        player.showDialog(2);
    }
}
