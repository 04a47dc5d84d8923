/*
 * Runnable that shows track info for one item using only the item's own data: it removes dialog 3,
 * clears the pending task and item, resets scroll to the top, takes title and description from the
 * item, empties the artist, album, year and Shoutcast fields, marks info as showing, then shows
 * dialog 2.
 */
package com.mivorio.dev873048.app1064954;

final class ShowDialogTask implements Runnable {

    final Audioplayer_1599571563_37dff7f597 activity;
    final AudioItem item;

    ShowDialogTask(Audioplayer_1599571563_37dff7f597 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
