package com.mivorio.dev873048.app1064954;

/**
 * Fills the track info fields from the item and the fetched metadata, then shows dialog 2.
 */
final class Audioplayer_1599571215_62d0a9faf0$17 implements TrackInfoListener  {
    final Audioplayer_1599571215_62d0a9faf0 outer;

    Audioplayer_1599571215_62d0a9faf0$17(Audioplayer_1599571215_62d0a9faf0 localAudioPlayer, AudioItem audioItem) {
        super();
        this.outer = localAudioPlayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed and the timeout cancelled before any fields change.
        this.outer.removeDialog(3);
        Audioplayer_1599571215_62d0a9faf0.cancelTrackInfoTimeout(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null result leaves empty strings, never nulls, in the artist, album and year fields.
        if (trackInfo != null)
        {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        }
        else
        {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoComment = "";
        this.outer.infoUrl = this.item.url;
        Audioplayer_1599571215_62d0a9faf0.refreshTrackInfo(this.outer);
        // The ready flag is set only after every field is filled and refreshed, and before the
        // dialog is reset and shown.
        this.outer.trackInfoReady = true;
        Audioplayer_1599571215_62d0a9faf0.resetTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
    final AudioItem item;
}
