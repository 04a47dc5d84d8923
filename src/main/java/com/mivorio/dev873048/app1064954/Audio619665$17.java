package com.mivorio.dev873048.app1064954;

/**
 * Fills the track info fields and switches from dialog 3 to dialog 2.
 */
final class Audio619665$17 implements TrackInfoListener {
   Audio619665$17(Audio619665 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null trackInfo leaves artist, album and year empty, so only the title and description
      // show.
      if(trackInfo != null) {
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
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }

   final Audio619665 this$0;
   final AudioItem val$item;
}
