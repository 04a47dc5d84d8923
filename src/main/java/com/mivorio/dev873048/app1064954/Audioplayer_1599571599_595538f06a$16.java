/*
 * Download result listener for one AudioItem: a result is passed to the outer activity's
 * showTrackInfo for that item, and on error the response text is kept in lastBad7Html.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571599_595538f06a$16 implements Downloader.ResultListener
{
    final Audioplayer_1599571599_595538f06a outer;
    final AudioItem item;

    Audioplayer_1599571599_595538f06a$16(Audioplayer_1599571599_595538f06a outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo audioResult) {
        this.outer.showTrackInfo(this.item, audioResult);
    }
    
    @Override
    public final void onError(final String lastBad7Html, final int code) {
        // keep the response for codes -3 and -1
        if (code == -3 || code == -1) {
            // Any other code leaves the earlier lastBad7Html value in place.
            this.outer.lastBad7Html = lastBad7Html;
        }
    }
}
