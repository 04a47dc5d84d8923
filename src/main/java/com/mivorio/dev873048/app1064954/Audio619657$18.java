/*
 * Fallback that closes dialog 3 and opens dialog 2 with only the item's title and description,
 * clearing the pending fetch.
 */
package com.mivorio.dev873048.app1064954;

final class Audio619657$18 implements Runnable {

    final Audio619657 outer;
    private final AudioItem item;

    Audio619657$18(Audio619657 audio619657, AudioItem audioItem) {
        outer = audio619657;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.metadataTask = null; outer.pendingItem = null;
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        // Artist, album, year and stream info are blanked so nothing from an earlier item is
        // shown.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
