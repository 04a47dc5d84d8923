/*
 * Handles the Downloader result for one audio item: a ShoutcastInfo result opens the owner's track
 * info dialog for that item, and errors are only recorded.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599570948_c430fb4d32$16 implements Downloader.ResultListener {
    final Audioplayer_1599570948_c430fb4d32 owner;
    final AudioItem item;

    Audioplayer_1599570948_c430fb4d32$16(final Audioplayer_1599570948_c430fb4d32 owner,
            final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo result) {
        owner.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(final String text, final int errorCode) {
        // Only error codes -1 and -3 store the error text in the owner's lastBad7Html; any other
        // code is ignored.
        if (errorCode == -1) {
            owner.lastBad7Html = text;
        } else if (errorCode == -3) {
            owner.lastBad7Html = text;
        }
    }
} /* Audioplayer_1599570948_c430fb4d32$16 */
