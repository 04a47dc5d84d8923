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
        // Dialog 3 is removed before any fields change.
        this.outer.removeDialog(3);
        this.outer.trackInfoTitle = this.item.title;
        // A null result leaves empty strings, never nulls, in the artist, album and year fields.
        if (trackInfo != null)
        {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.uri;
        // The ready flag is set only after every field is filled, and before the
        // dialog is reset and shown.
        this.outer.showingTrackInfo = true;
        this.outer.trackInfoScrollY = 0;
        this.outer.showDialog(2);
    }
    final AudioItem item;
}
