/*
 * Fills the held object's track info fields for one item from a TrackInfo result, refreshes the
 * text and shows dialog 2 after removing dialog 3 and cancelling the request.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571296_c7f38b6c02$17
  implements TrackInfoListener
{
  final Audioplayer_1599571296_c7f38b6c02 activity;
  final AudioItem item;

  Audioplayer_1599571296_c7f38b6c02$17(Audioplayer_1599571296_c7f38b6c02 paramAudioplayer_1599571296_c7f38b6c02, AudioItem paramAudioItem)
  {
    activity = paramAudioplayer_1599571296_c7f38b6c02; item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.cancelTrackInfoRequest();
    this.activity.infoTitle = this.item.title;
    // A null result still shows the dialog, with blank artist, album and genre; the title and
    // description always come from the item.
    if (paramTrackInfo != null)
    {
      this.activity.infoArtist = paramTrackInfo.artist;
      this.activity.infoAlbum = paramTrackInfo.album;
      this.activity.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    // The text is refreshed before showDialog so the dialog opens with the new values.
    this.activity.updateTrackInfoText();
    this.activity.showingTrackInfo = true;
    this.activity.resetTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
