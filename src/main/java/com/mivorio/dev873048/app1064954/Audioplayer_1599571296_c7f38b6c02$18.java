/*
 * Shows the same track info dialog as the TrackInfo callback but without any result, so only the
 * item's title and description are filled and every other field is blank.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571296_c7f38b6c02$18
  implements Runnable
{
  final Audioplayer_1599571296_c7f38b6c02 activity;
  final AudioItem item;

  Audioplayer_1599571296_c7f38b6c02$18(Audioplayer_1599571296_c7f38b6c02 paramAudioplayer_1599571296_c7f38b6c02, AudioItem paramAudioItem)
  {
    activity = paramAudioplayer_1599571296_c7f38b6c02; item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.cancelTrackInfoRequest();
    // The dialog is reset here before the fields are set, whereas the TrackInfo callback resets it
    // after updating the text.
    this.activity.resetTrackInfoDialog();
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    this.activity.updateTrackInfoText();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
