/*
 * Downloader callback tied to one activity and audio item: a result is passed to showTrackInfo,
 * and an error with status -3 or -1 stores the returned HTML on the activity, while other error
 * statuses are ignored.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571036_332f748413$16 implements Downloader.ResultListener {

    final Audioplayer_1599571036_332f748413 outer;
    final AudioItem item;

    Audioplayer_1599571036_332f748413$16(Audioplayer_1599571036_332f748413 activity, AudioItem audioItem) {
        super();
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String lastBadHtml, int status) {
        if (status == -3 || status == -1) {
            outer.lastBadHtml = lastBadHtml;
        }
    }
}
