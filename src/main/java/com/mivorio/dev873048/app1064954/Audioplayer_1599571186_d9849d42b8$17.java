/*
 * Handles a track info lookup for one item by closing dialog 3 and then filling the owner's
 * track-info fields. It takes the title and description from the item and the artist, album and
 * year from the result, then sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571186_d9849d42b8$17 implements TrackInfoListener {
    final Audioplayer_1599571186_d9849d42b8 owner;

    final AudioItem item;

    Audioplayer_1599571186_d9849d42b8$17(final Audioplayer_1599571186_d9849d42b8 outer, final AudioItem item) {
        this.owner = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audioplayer_1599571186_d9849d42b8.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always blanked on this path, so text from an earlier stream
        // lookup does not carry over.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audioplayer_1599571186_d9849d42b8.access$5100(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1599571186_d9849d42b8.access$5500(owner);
        owner.showDialog(2);
    }
}
