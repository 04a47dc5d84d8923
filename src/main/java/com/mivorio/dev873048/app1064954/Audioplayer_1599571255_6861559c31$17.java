/*
 * Fills the outer player's info fields for one item from the received TrackInfo, then shows dialog
 * 2 after removing dialog 3.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571255_6861559c31$17 implements TrackInfoListener {
    final Audioplayer_1599571255_6861559c31 outer;
    final AudioItem item;

    Audioplayer_1599571255_6861559c31$17(Audioplayer_1599571255_6861559c31 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audioplayer_1599571255_6861559c31.access$5300(outer);
        outer.infoTitle = this.item.title;
        // A null TrackInfo still shows the dialog, with artist, album and genre left empty; title
        // and description come from the item either way.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = this.item.description;
        Audioplayer_1599571255_6861559c31.access$5100(outer);
        // Set before access$5500 runs and before the dialog is shown.
        outer.trackInfoShown = true;
        Audioplayer_1599571255_6861559c31.access$5500(outer);
        outer.showDialog(2);
    }
}
