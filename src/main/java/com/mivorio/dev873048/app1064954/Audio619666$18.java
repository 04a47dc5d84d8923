/*
 * Closes dialog 3, resets the track-info state, then shows dialog 2 with only the item's title and
 * description filled and artist, album, year and shoutcast blank.
 */
package com.mivorio.dev873048.app1064954;

final class Audio619666$18 implements Runnable {

	final Audio619666 audio;
	final AudioItem item;

	Audio619666$18(Audio619666 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.resetTrackInfoState();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
