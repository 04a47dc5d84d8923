/*
 * Receives the result of a Downloader request for an item and passes a successful ShoutcastInfo to
 * the outer object's showTrackInfo.
 */
package com.mivorio.dev873048.app1064954;

final class Audio619665$16 implements Downloader.ResultListener {
   Audio619665$16(Audio619665 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onResult(ShoutcastInfo result) {
      this.outer.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are
      // ignored.
      if(errorCode == -3 || errorCode == -1) {
         this.outer.lastBadHtml = html;
      }

   }

   final Audio619665 outer;
   final AudioItem item;
}
