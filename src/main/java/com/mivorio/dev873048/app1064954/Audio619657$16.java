/*
 * Callback for one item's stream-info download on Audio619657: a result goes to showTrackInfo with
 * the item, and errors -3 and -1 record the item's uri as lastBadUrl.
 */
package com.mivorio.dev873048.app1064954;

final class Audio619657$16 implements Downloader.ResultListener {

    final Audio619657 outer;
    private final AudioItem item;

    Audio619657$16(Audio619657 audio619657, AudioItem audioItem) {
        outer = audio619657;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo audioResult) {
        outer.showTrackInfo(item, audioResult);
    }

    @Override
    public final void onError(String errorUrl, int error) {
        // Other error codes leave lastBadUrl unchanged.
        if (error == -3 || error == -1)
            outer.lastBadUrl = item.uri;
    }
}
