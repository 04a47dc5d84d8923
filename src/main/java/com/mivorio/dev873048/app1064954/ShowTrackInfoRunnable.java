package com.mivorio.dev873048.app1064954;

/**
 * Shows the item's own title and description at once, with every looked-up field blank, without
 * fetching track info.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio619659 this$0;
    final AudioItem val$item;

    ShowTrackInfoRunnable(Audio619659 audio619659, AudioItem audioitem) {
        this.this$0 = audio619659;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.trackInfoItem = null;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
