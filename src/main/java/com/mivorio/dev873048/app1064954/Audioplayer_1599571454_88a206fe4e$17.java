package com.mivorio.dev873048.app1064954;

/**
 * Fills the player's info fields for the captured item and then shows dialog 2.
 */
final class Audioplayer_1599571454_88a206fe4e$17 implements TrackInfoListener {
   final Audioplayer_1599571454_88a206fe4e this$0;
   final AudioItem item;

   Audioplayer_1599571454_88a206fe4e$17(Audioplayer_1599571454_88a206fe4e player, AudioItem item) {
      this.this$0 = player;
      this.item = item;
   }

   @Override
   public void onTrackInfo(TrackInfo trackInfo) {
      // removeDialog discards the dialog instead of only dismissing it, so it is rebuilt the next
      // time it is shown.
      this.this$0.removeDialog(3);
      this.this$0.resetTrackState();
      this.this$0.infoTitle = this.item.title;
      if(trackInfo != null) {
         this.this$0.infoArtist = trackInfo.artist;
         this.this$0.infoAlbum = trackInfo.album;
         this.this$0.infoYear = trackInfo.year;
      } else {
         // Without track info, artist, album and year are blanked so values from the previous
         // track don't remain.
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
         this.this$0.infoYear = "";
      }

      this.this$0.infoComment = "";
      this.this$0.infoDescription = this.item.description;
      // Views are refreshed before trackInfoLoaded is set and the loading state is cleared.
      this.this$0.updateTrackViews();
      this.this$0.trackInfoLoaded = true;
      this.this$0.cancelLoadingState();
      this.this$0.showDialog(2);
   }
}
