/*
 * Runnable that shows the track-info dialog for one item with only its title and uri filled in,
 * blanking artist, album, year and Shoutcast text.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571215_62d0a9faf0$18 implements Runnable  {
    final Audioplayer_1599571215_62d0a9faf0 outer;

    Audioplayer_1599571215_62d0a9faf0$18(Audioplayer_1599571215_62d0a9faf0 localAudioPlayer, AudioItem audioItem) {
        super();
        this.outer = localAudioPlayer;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed and the scroll position reset before the fields change;
        // showingTrackInfo is set before showDialog(2) runs.
        this.outer.removeDialog(3);
        this.outer.trackInfoScrollY = 0;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.uri;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
    final AudioItem item;
}
