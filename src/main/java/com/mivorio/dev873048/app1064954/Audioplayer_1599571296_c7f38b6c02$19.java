/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev873048.app1064954;

import android.widget.Toast;

final class Audioplayer_1599571296_c7f38b6c02$19
  implements Runnable
{
  final Audioplayer_1599571296_c7f38b6c02 activity;

  Audioplayer_1599571296_c7f38b6c02$19(Audioplayer_1599571296_c7f38b6c02 paramAudioplayer_1599571296_c7f38b6c02)
  {
    this.activity = paramAudioplayer_1599571296_c7f38b6c02;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Closes dialog 3 first.
    Toast localToast = Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    localToast.show();
  }
}
