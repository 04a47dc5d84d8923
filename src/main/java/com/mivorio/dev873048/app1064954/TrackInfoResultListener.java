/*
 * Passes a Shoutcast lookup result for one item to the activity's showTrackInfo.
 */
package com.mivorio.dev873048.app1064954;

final class TrackInfoResultListener implements Downloader.ResultListener {
    final Audio619659 outer;
    final AudioItem item;

    TrackInfoResultListener(Audio619659 audio619659, AudioItem audioitem) {
        this.outer = audio619659;
        this.item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo audioresult) {
        outer.showTrackInfo(item, audioresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 record the item's uri as lastFailedUrl; every other code
        // leaves it unchanged.
        if (i == -3 || i == -1) {
            outer.lastFailedUrl = item.uri;
        }
    }
}
