/*
 * Receives track info for one audio item and fills the player's track info fields from the item
 * and the result. It then marks them ready, updates the controls and shows dialog 2.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571108_b54abdd4c6$17 implements TrackInfoListener {
    final AudioItem item;

    final Audioplayer_1599571108_b54abdd4c6 player;

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        player.cancelTrackInfoTask();
        player.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank; the
        // comment is always blank.
        if (trackInfo == null) {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        } else {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        }
        player.trackInfoComment = "";
        player.trackInfoPath = item.path;
        player.updateTrackInfo();
        player.trackInfoReady = true;
        player.updateControls();
        player.showDialog(2);
    }

    Audioplayer_1599571108_b54abdd4c6$17(final Audioplayer_1599571108_b54abdd4c6 player, final AudioItem item) {
                super();
                this.player = player;
                this.item = item;
    }

}
