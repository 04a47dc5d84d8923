/*
 * Shows the track-info dialog with no track data. It removes dialog 3, takes the title and
 * description from the item, blanks the artist, album, year and Shoutcast fields, resets the
 * scroll position and shows dialog 2.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571036_332f748413$18 implements Runnable {

    final Audioplayer_1599571036_332f748413 outer;
    final AudioItem item;

    Audioplayer_1599571036_332f748413$18(Audioplayer_1599571036_332f748413 activity, AudioItem audioItem) {
        super();
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        String description = this.item.description;
        outer.trackInfoDescription = description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
