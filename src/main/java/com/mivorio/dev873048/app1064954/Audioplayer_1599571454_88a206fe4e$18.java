/*
 * Shows the item's info without fetched metadata: dialog 3 is removed, state reset, title and
 * description taken from the item, every other field emptied, then dialog 2 shown. Unlike the
 * TrackInfo listener, cancelLoadingState runs before the fields are filled.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571454_88a206fe4e$18 implements Runnable {
   final Audioplayer_1599571454_88a206fe4e outer;
   final AudioItem item;

   Audioplayer_1599571454_88a206fe4e$18(Audioplayer_1599571454_88a206fe4e player, AudioItem item) {
      this.outer = player;
      this.item = item;
   }

   @Override
   public void run() {
      this.outer.removeDialog(3);
      this.outer.resetTrackState();
      this.outer.cancelLoadingState();
      this.outer.infoTitle = this.item.title;
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
      this.outer.infoComment = "";
      this.outer.infoDescription = this.item.description;
      this.outer.updateTrackViews();
      this.outer.trackInfoLoaded = true;
      this.outer.showDialog(2);
   }
}
