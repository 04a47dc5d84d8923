/*
 * Completes a track-info fetch for one item on Audio619657: closes dialog 3, fills the trackInfo
 * fields from the item and the result, and opens dialog 2.
 */
package com.mivorio.dev873048.app1064954;

final class Audio619657$17 implements TrackInfoListener {

    final Audio619657 outer;
    private final AudioItem item;

    Audio619657$17(Audio619657 audio619657, AudioItem audioItem) {
        outer = audio619657;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        // The fetch is over, so onSaveInstanceState no longer stores it.
        outer.metadataTask = null; outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so only the item's title and description
        // are shown.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // This path has no stream info, so the shoutcast field is cleared rather than left from an
        // earlier item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        // The dialog opens scrolled to the top.
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }
}
