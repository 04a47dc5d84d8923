/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * player itself as the toast's Context.
 */
package com.mivorio.dev873048.app1064954;

import android.widget.Toast;

final class Audioplayer_1599571454_88a206fe4e$19 implements Runnable {
   final Audioplayer_1599571454_88a206fe4e outer;

   Audioplayer_1599571454_88a206fe4e$19(Audioplayer_1599571454_88a206fe4e player) {
      this.outer = player;
   }

   @Override
   public void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
