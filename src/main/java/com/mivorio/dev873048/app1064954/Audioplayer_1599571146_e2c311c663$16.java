/*
 * Download result callback tied to one audio item: a Shoutcast result is shown as that item's
 * track info, and error codes -3 or -1 keep the returned text in the outer player's lastBadHtml.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571146_e2c311c663$16 implements Downloader.ResultListener {

    final /* synthetic */ Audioplayer_1599571146_e2c311c663 outer;
    final /* synthetic */ AudioItem item;

    Audioplayer_1599571146_e2c311c663$16(Audioplayer_1599571146_e2c311c663 audioplayer_1599571146_e2c311c663, AudioItem audioItem) {
        this.outer = audioplayer_1599571146_e2c311c663;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String original, int errorCode) {
        // Any other error code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastBadHtml = original;
        }
    }
}
