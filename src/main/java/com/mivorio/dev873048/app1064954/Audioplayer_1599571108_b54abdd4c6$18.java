/*
 * Shows dialog 2 for an item without track info: it fills the title and path from the item, blanks
 * the other fields and marks them ready.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571108_b54abdd4c6$18 implements Runnable {
    final AudioItem item;

    final Audioplayer_1599571108_b54abdd4c6 player;

    @Override
    public void run() {
        player.removeDialog(3);
        player.cancelTrackInfoTask();
        // Unlike the listener that receives track info, this updates the controls before
        // trackInfoReady is set.
        player.updateControls();
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoComment = "";
        player.trackInfoPath = item.path;
        player.updateTrackInfo();
        player.trackInfoReady = true;
        player.showDialog(2);
    }

    Audioplayer_1599571108_b54abdd4c6$18(final Audioplayer_1599571108_b54abdd4c6 player, final AudioItem item) {
                super();
                this.player = player;
                this.item = item;
    }

}
