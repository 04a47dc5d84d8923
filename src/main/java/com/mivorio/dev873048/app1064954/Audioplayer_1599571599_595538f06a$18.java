/*
 * Runnable that shows the track info dialog 2 for one AudioItem when there is no lookup result:
 * after closing dialog 3 and clearing the pending task and item, it fills the title and
 * description from the item and leaves artist, album, year and Shoutcast empty.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571599_595538f06a$18 implements Runnable
{
    final Audioplayer_1599571599_595538f06a outer;
    final AudioItem item;

    Audioplayer_1599571599_595538f06a$18(Audioplayer_1599571599_595538f06a outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        this.outer.pendingItem = null;

        this.outer.trackInfoScrollY = 0;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        // The fields are set before showDialog so the dialog reads the new values.
        this.outer.showDialog(2);
    }
}
