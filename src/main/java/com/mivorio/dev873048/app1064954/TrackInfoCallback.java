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
        // Dialog 3 is removed before dialog 2 is shown. The timer is reset before it restarts.
        activity.removeDialog(3);
        activity.resetTrackInfoTimer();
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
        // The share text is built after every field is set, and before the dialog that uses them.
        activity.createShareTrackInfo();
        activity.showingTrackInfo = true;
        activity.startTrackInfoTimer();
        activity.showDialog(2);
    }
}
