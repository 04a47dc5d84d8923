package com.mivorio.dev873048.app1064954;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio619659 this$0;
    final AudioItem val$item;

    TrackInfoLoadListener(Audio619659 audio619659, AudioItem audioitem) {
        this.this$0 = audio619659;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        // A null trackinfo still opens dialog 2, with artist, album and year blank. Title and
        // description always come from the item.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }
}
