/*
 * Shows dialog 2 for one item without track details: dialog 3 is removed, title and description
 * come from the item and every other info field is cleared.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571255_6861559c31$18 implements Runnable {
    final Audioplayer_1599571255_6861559c31 outer;
    final AudioItem item;

    Audioplayer_1599571255_6861559c31$18(Audioplayer_1599571255_6861559c31 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1599571255_6861559c31.access$5300(outer);
        // Unlike the TrackInfo listener, access$5500 runs here before the fields are filled and
        // before trackInfoShown is set.
        Audioplayer_1599571255_6861559c31.access$5500(outer);
        outer.infoTitle = this.item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = this.item.description;
        Audioplayer_1599571255_6861559c31.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
