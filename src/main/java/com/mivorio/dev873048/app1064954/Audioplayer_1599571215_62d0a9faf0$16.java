/*
 * Listener for one item's Shoutcast info request: a result is passed, together with that item, to
 * the player's showShoutcastInfo.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571215_62d0a9faf0$16 implements Downloader.ResultListener  {
    final Audioplayer_1599571215_62d0a9faf0 outer;

    Audioplayer_1599571215_62d0a9faf0$16(Audioplayer_1599571215_62d0a9faf0 localAudioPlayer, AudioItem audioItem) {
        super();
        this.outer = localAudioPlayer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        this.outer.showShoutcastInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message, in lastBadHtml; any other error is dropped.
        if ((code == -3) || (code == -1)) {
            this.outer.lastBadHtml = message;
        }
    }
    final AudioItem item;
}
