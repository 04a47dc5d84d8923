/*
 * TrackInfoListener for one AudioItem that fills the activity's track-info fields and opens dialog
 * 2 when info arrives. It first removes dialog 3 and clears the pending task and item; title and
 * description come from the item, and artist, album and year come from the TrackInfo, or become
 * empty strings when it is null. The Shoutcast field is always cleared, and scroll is reset to the
 * top before the dialog shows.
 */
package com.mivorio.dev873048.app1064954;

final class TrackInfoCallback implements TrackInfoListener {

    final Audioplayer_1599571563_37dff7f597 activity;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1599571563_37dff7f597 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }
}
