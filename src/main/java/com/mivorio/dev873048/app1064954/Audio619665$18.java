/*
 * Removes dialog 3 and shows dialog 2 for an item with only its title and description, clearing
 * every other track-info field. The end state matches Audio619665$17 given a null TrackInfo.
 */
package com.mivorio.dev873048.app1064954;

final class Audio619665$18 implements Runnable {
   Audio619665$18(Audio619665 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }

   final Audio619665 outer;
   final AudioItem item;
}
