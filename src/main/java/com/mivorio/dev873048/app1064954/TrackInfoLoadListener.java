/*
 * Receives a track-info result for one item and shows it. The pending task is cleared, and the
 * item's title and description are used. Artist, album and year come from the TrackInfo, or become
 * empty strings when it is null.
 */
package com.mivorio.dev873048.app1064954;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio619659 outer;
    final AudioItem item;

    TrackInfoLoadListener(Audio619659 audio619659, AudioItem audioitem) {
        this.outer = audio619659;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null; outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        // The scroll position is reset to 0 before dialog 2 is shown, so the dialog starts at the
        // top.
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }
}
