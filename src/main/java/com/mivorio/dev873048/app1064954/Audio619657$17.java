package com.mivorio.dev873048.app1064954;

/**
 * Fills the track info dialog from the item plus any fetched artist, album and year.
 */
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
        // Cleared before new values are set so fields from an earlier item cannot carry over.
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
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
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
