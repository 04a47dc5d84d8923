package com.mivorio.dev873048.app1064954;

/**
 * Shows dialog 2 with only the item's title and description; the other fields are blanked.
 */
final class Audio619665$18 implements Runnable {
   Audio619665$18(Audio619665 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio619665.clearTrackInfo(this.this$0);
      // Refresh is stopped before the fields are set, so they are not overwritten.
      Audio619665.stopTrackInfoRefresh(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio619665.prepareTrackInfo(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }

   final Audio619665 this$0;
   final AudioItem val$item;
}
