/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev873048.app1064954;

import android.widget.Toast;

final class Audio619665$19 implements Runnable {
   Audio619665$19(Audio619665 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Audio619665 outer;
}
