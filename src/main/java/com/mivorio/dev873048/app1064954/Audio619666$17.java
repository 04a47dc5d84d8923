/*
 * Fills the activity's track-info fields from a TrackInfo and the item, blanking artist, album and
 * year when it is null, then closes dialog 3, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev873048.app1064954;

final class Audio619666$17 implements TrackInfoListener {
	final Audio619666 audio;
	final AudioItem item;

	Audio619666$17(Audio619666 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo i) {
		audio.removeDialog(3);
		audio.clearTrackInfo();

		audio.trackInfoTitle = item.title;
		if (i != null) {
			audio.trackInfoArtist = i.artist;
			audio.trackInfoAlbum = i.album;
			audio.trackInfoYear = i.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		// Here the state reset comes after the fields are set, unlike Audio619666$18.
		audio.resetTrackInfoState();

		audio.showDialog(2);
	}

}
