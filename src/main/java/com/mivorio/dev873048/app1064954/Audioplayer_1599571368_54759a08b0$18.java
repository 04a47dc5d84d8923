/*
 * Runnable that shows dialog 2 for one AudioItem using only the item's title and description, with
 * album, artist, year and genre cleared. Unlike the TrackInfo callback, it calls access$5500
 * before the fields are set rather than after the showing flag is raised.
 */
package com.mivorio.dev873048.app1064954;

final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1599571368_54759a08b0 player;
    final AudioItem item;

    ShowTrackInfoRunnable(Audioplayer_1599571368_54759a08b0 audioplayer_1599571368_54759a08b0, AudioItem audioitem) {
        player = audioplayer_1599571368_54759a08b0;
        item = audioitem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer_1599571368_54759a08b0.access$5300(player);
        Audioplayer_1599571368_54759a08b0.access$5500(player);
        player.infoTitle = item.title;
        player.infoAlbum = "";
        player.infoArtist = "";
        player.infoYear = "";
        player.infoGenre = "";
        player.infoDescription = item.description;
        Audioplayer_1599571368_54759a08b0.access$5100(player);
        player.showingTrackInfoDialog = true;
        player.showDialog(2);
    }
}
