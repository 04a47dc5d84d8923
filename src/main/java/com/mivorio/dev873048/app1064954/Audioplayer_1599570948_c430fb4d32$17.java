/*
 * Fills the owner's track info fields for one audio item from a TrackInfo result, then replaces
 * the retrieval dialog with the track info dialog.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599570948_c430fb4d32$17 implements TrackInfoListener {
    final Audioplayer_1599570948_c430fb4d32 owner;
    final AudioItem item;

    Audioplayer_1599570948_c430fb4d32$17(final Audioplayer_1599570948_c430fb4d32 owner,
            final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // 3: track info retrieval dialog
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        // With a null info, artist, album and year become empty strings, so no values from an
        // earlier track are left in the fields.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path, whatever the info holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Each newly shown track starts scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // 2: track info dialog
        owner.showDialog(2);
    }
}
