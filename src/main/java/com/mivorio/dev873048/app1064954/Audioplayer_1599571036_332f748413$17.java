/*
 * Fills the activity's track-info fields for one audio item, then removes dialog 3 and shows
 * dialog 2. Title and description come from the item; artist, album and year come from the
 * TrackInfo, or are empty strings when it is null.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571036_332f748413$17 implements TrackInfoListener {

    final Audioplayer_1599571036_332f748413 outer;
    final AudioItem item;

    Audioplayer_1599571036_332f748413$17(Audioplayer_1599571036_332f748413 activity, AudioItem audioItem) {
        super();
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        String description = this.item.description;
        outer.trackInfoDescription = description;
        // The scroll position is reset so the dialog opens at the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
