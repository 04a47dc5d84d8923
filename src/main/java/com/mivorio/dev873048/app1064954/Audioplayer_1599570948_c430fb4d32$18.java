/*
 * Shows the track info dialog for one audio item using only the item's own title and description,
 * with artist, album, year and shoutcast cleared.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599570948_c430fb4d32$18 implements Runnable {
    final Audioplayer_1599570948_c430fb4d32 owner;
    final AudioItem item;

    Audioplayer_1599570948_c430fb4d32$18(final Audioplayer_1599570948_c430fb4d32 owner,
            final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: track info retrieval dialog
        owner.removeDialog(3);
        // This leaves the owner's fields in the same state as the TrackInfo listener's null-info
        // case.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // 2: track info dialog
        owner.showDialog(2);
    }
}
