/*
 * Track-info callback for one audio item: it removes dialog 3, clears the item's stored track
 * info, fills the outer player's track-info fields from the result and the item, then shows dialog
 * 2.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571146_e2c311c663$17 implements TrackInfoListener {

    final /* synthetic */ Audioplayer_1599571146_e2c311c663 outer;
    final /* synthetic */ AudioItem item;

    Audioplayer_1599571146_e2c311c663$17(Audioplayer_1599571146_e2c311c663 audioplayer_1599571146_e2c311c663, AudioItem audioItem) {
        this.outer = audioplayer_1599571146_e2c311c663;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.setTrackInfo(this.item, null);
        this.outer.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty, so only the item's title and
        // description are filled.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        // Scroll position is reset to 0 for each newly shown info.
        this.outer.trackInfoScrollY = 0;
        this.outer.showDialog(2);
    }
}
