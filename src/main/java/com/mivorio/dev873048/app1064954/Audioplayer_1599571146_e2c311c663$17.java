package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571146_e2c311c663$17 implements TrackInfoListener {

    final /* synthetic */ Audioplayer_1599571146_e2c311c663 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1599571146_e2c311c663$17(Audioplayer_1599571146_e2c311c663 audioplayer_1599571146_e2c311c663, AudioItem audioItem) {
        this.this$0 = audioplayer_1599571146_e2c311c663;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the old fields are cleared first, so values from a previous
        // track cannot leak into dialog 2.
        this.this$0.removeDialog(3);
        this.this$0.setTrackInfo(this.val$item, null);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo shows empty artist, album and year. Title and description always come
        // from the item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showDialog(2);
    }
}
