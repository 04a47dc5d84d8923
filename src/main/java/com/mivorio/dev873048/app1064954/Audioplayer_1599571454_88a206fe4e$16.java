/*
 * Result listener for one AudioItem: forwards each result to the player's showTrackInfo for that
 * item, and on status reports stores the message in trackInfoMessage only for codes -3 and -1,
 * ignoring any other code.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571454_88a206fe4e$16 implements Downloader.ResultListener {
   final Audioplayer_1599571454_88a206fe4e outer;
   final AudioItem item;

   Audioplayer_1599571454_88a206fe4e$16(Audioplayer_1599571454_88a206fe4e player, AudioItem item) {
      this.outer = player;
      this.item = item;
   }

   @Override
   public void onResult(AudioResult result) {
      this.outer.showTrackInfo(this.item, result);
   }

   @Override
   public void onStatus(String message, int code) {
      if(code == -3 || code == -1) {
         this.outer.trackInfoMessage = message;
      }

   }
}
