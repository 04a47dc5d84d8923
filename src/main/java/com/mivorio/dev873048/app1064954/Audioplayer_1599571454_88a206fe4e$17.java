/*
 * Fills the player's track-info fields for the captured item when track info arrives, then shows
 * dialog 2. Title and description always come from the item; artist, album and year come from the
 * TrackInfo, or become empty strings when it is null, and the comment is always cleared.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571454_88a206fe4e$17 implements TrackInfoListener {
   final Audioplayer_1599571454_88a206fe4e outer;
   final AudioItem item;

   Audioplayer_1599571454_88a206fe4e$17(Audioplayer_1599571454_88a206fe4e player, AudioItem item) {
      this.outer = player;
      this.item = item;
   }

   @Override
   public void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed and track state reset before the fields are written, so earlier values
      // don't carry over.
      this.outer.removeDialog(3);
      this.outer.resetTrackState();
      this.outer.infoTitle = this.item.title;
      if(trackInfo != null) {
         this.outer.infoArtist = trackInfo.artist;
         this.outer.infoAlbum = trackInfo.album;
         this.outer.infoYear = trackInfo.year;
      } else {
         this.outer.infoArtist = "";
         this.outer.infoAlbum = "";
         this.outer.infoYear = "";
      }

      this.outer.infoComment = "";
      this.outer.infoDescription = this.item.description;
      this.outer.updateTrackViews();
      this.outer.trackInfoLoaded = true;
      this.outer.cancelLoadingState();
      this.outer.showDialog(2);
   }
}
