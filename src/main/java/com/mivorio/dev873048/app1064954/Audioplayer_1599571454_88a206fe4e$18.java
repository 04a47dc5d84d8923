package com.mivorio.dev873048.app1064954;

/**
 * Fallback that shows the item's title and description with no track metadata.
 */
final class Audioplayer_1599571454_88a206fe4e$18 implements Runnable {
   final Audioplayer_1599571454_88a206fe4e this$0;
   final AudioItem item;

   Audioplayer_1599571454_88a206fe4e$18(Audioplayer_1599571454_88a206fe4e player, AudioItem item) {
      this.this$0 = player;
      this.item = item;
   }

   @Override
   public void run() {
      this.this$0.removeDialog(3);
      this.this$0.resetTrackState();
      // Unlike $17, the loading state is cleared before the info fields are filled.
      this.this$0.cancelLoadingState();
      this.this$0.infoTitle = this.item.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
      this.this$0.infoComment = "";
      this.this$0.infoDescription = this.item.description;
      this.this$0.updateTrackViews();
      this.this$0.trackInfoLoaded = true;
      this.this$0.showDialog(2);
   }
}
