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
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }

   final Audio619665 this$0;
   final AudioItem val$item;
}
