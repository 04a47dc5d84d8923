/*
 * Fills the track-info fields of the Audio619659 activity from the item alone, leaving artist,
 * album, year and shoutcast text empty. It clears the pending task, removes dialog 3 and then
 * shows dialog 2.
 */
package com.mivorio.dev873048.app1064954;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio619659 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio619659 audio619659, AudioItem audioitem) {
        this.outer = audio619659;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null; outer.trackInfoItem = null;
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
