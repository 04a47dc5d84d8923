/*
 * Shows the track-info dialog for one item without a lookup result: it closes dialog 3, then fills
 * in only the item's title and description and blanks artist, album, year and Shoutcast.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571186_d9849d42b8$18 implements Runnable {
    final Audioplayer_1599571186_d9849d42b8 owner;

    final AudioItem item;

    Audioplayer_1599571186_d9849d42b8$18(final Audioplayer_1599571186_d9849d42b8 outer, final AudioItem item) {
        this.owner = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1599571186_d9849d42b8.access$5300(owner);
        // Unlike the TrackInfoListener path, access$5500 runs here before the fields are set
        // rather than after.
        Audioplayer_1599571186_d9849d42b8.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audioplayer_1599571186_d9849d42b8.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
