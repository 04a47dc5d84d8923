/*
 * Fills the outer object's track-info fields from a TrackInfo lookup for an item, then removes
 * dialog 3 and shows dialog 2 with those values.
 */
package com.mivorio.dev873048.app1064954;

final class Audio619665$17 implements TrackInfoListener {
   Audio619665$17(Audio619665 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      this.outer.trackInfoTitle = this.item.title;
      // A null TrackInfo still shows the dialog, with artist, album and year blank and only the
      // item's title and description filled in.
      if(trackInfo != null) {
         this.outer.trackInfoArtist = trackInfo.artist;
         this.outer.trackInfoAlbum = trackInfo.album;
         this.outer.trackInfoYear = trackInfo.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      // The scroll position is reset and showingTrackInfo set before showDialog(2), so the dialog
      // opens at the top with these values.
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }

   final Audio619665 outer;
   final AudioItem item;
}
