/*
 * Forwards a download's result for one AudioItem back to the outer player, and keeps the error
 * message only for certain error codes.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571255_6861559c31$16 implements Downloader.ResultListener {
    final Audioplayer_1599571255_6861559c31 outer;
    final AudioItem item;

    Audioplayer_1599571255_6861559c31$16(Audioplayer_1599571255_6861559c31 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        Audioplayer_1599571255_6861559c31.access$3300(this.outer, this.item, result);
    }

    @Override
    public final void onError(String message, int maxAttemptsReached) {
        // Only the codes -3 and -1 store the message in downloadError; any other code is ignored.
        if (maxAttemptsReached == -3 || maxAttemptsReached == -1) {
            this.outer.downloadError = message;
        }
    }
}
