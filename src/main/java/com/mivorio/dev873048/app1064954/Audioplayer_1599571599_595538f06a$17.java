/*
 * Receives a track info lookup for one AudioItem, closes dialog 3, clears the pending task and
 * item, and fills the outer activity's trackInfo fields before opening dialog 2 scrolled to the
 * top.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571599_595538f06a$17 implements TrackInfoListener
{
    final Audioplayer_1599571599_595538f06a outer;
    final AudioItem item;

    Audioplayer_1599571599_595538f06a$17(Audioplayer_1599571599_595538f06a outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        this.outer.pendingItem = null;

        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo clears artist, album and year to empty strings, so the dialog never
        // shows values left from an earlier track.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // On this path the Shoutcast field is always empty, and the title and description always
        // come from the item.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showingTrackInfo = true;

        this.outer.trackInfoScrollY = 0;
        this.outer.showDialog(2);
    }
}
