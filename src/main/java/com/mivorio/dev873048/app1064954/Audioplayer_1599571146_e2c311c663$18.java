/*
 * Shows the track-info dialog for one item without fetched data: dialog 3 is removed, stored track
 * info cleared, title and description taken from the item, the remaining fields emptied, scroll
 * reset to 0, then dialog 2 shown, matching the null-result case of the track-info callback.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571146_e2c311c663$18 implements Runnable {

    final /* synthetic */ Audioplayer_1599571146_e2c311c663 outer;
    final /* synthetic */ AudioItem item;

    Audioplayer_1599571146_e2c311c663$18(Audioplayer_1599571146_e2c311c663 audioplayer_1599571146_e2c311c663, AudioItem audioItem) {
        this.outer = audioplayer_1599571146_e2c311c663;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.setTrackInfo(this.item, null);
        this.outer.trackInfoScrollY = 0;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
