package com.mivorio.dev873048.app1064954;

/**
 * Builds the track info from the item alone, with empty metadata, and shows dialog 2.
 */
final class Audioplayer_1599571215_62d0a9faf0$18 implements Runnable  {
    final Audioplayer_1599571215_62d0a9faf0 outer;

    Audioplayer_1599571215_62d0a9faf0$18(Audioplayer_1599571215_62d0a9faf0 localAudioPlayer, AudioItem audioItem) {
        super();
        this.outer = localAudioPlayer;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Audioplayer_1599571215_62d0a9faf0.cancelTrackInfoTimeout(this.outer);
        // This resets the dialog before the fields are filled, which is earlier than the metadata
        // listener does it.
        Audioplayer_1599571215_62d0a9faf0.resetTrackInfoDialog(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoUrl = this.item.url;
        Audioplayer_1599571215_62d0a9faf0.refreshTrackInfo(this.outer);
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
    final AudioItem item;
}
