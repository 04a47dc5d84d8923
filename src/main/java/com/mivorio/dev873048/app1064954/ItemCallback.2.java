/*
 * Handles Downloader results for one AudioItem: a ShoutcastInfo result goes to the activity's
 * showTrackInfo with that item, error codes -3 and -1 store the filename in lastBad7Html, and
 * other codes are ignored.
 */
package com.mivorio.dev873048.app1064954;

final class ItemCallback implements Downloader.ResultListener {

    final Audioplayer_1599571563_37dff7f597 activity;
    final AudioItem item;

    ItemCallback(Audioplayer_1599571563_37dff7f597 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String filename, int error) {
        if (error == -3 || error == -1)
            activity.lastBad7Html = filename;
    }
}
