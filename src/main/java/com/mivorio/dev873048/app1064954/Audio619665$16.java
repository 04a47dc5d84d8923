package com.mivorio.dev873048.app1064954;

/**
 * Shows track info for the captured item when the download succeeds.
 */
final class Audio619665$16 implements Downloader.ResultListener {
   Audio619665$16(Audio619665 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onResult(ShoutcastInfo result) {
      this.this$0.showTrackInfo(this.val$item, result);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only codes -3 and -1 keep the returned html; other errors are ignored.
      if(errorCode == -3 || errorCode == -1) {
         this.this$0.lastBadHtml = html;
      }

   }

   final Audio619665 this$0;
   final AudioItem val$item;
}
