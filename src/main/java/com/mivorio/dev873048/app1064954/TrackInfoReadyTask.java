/*
 * Runnable that shows dialog 2 with track info taken only from the AudioItem's title and
 * description, and with empty artist, album, year and Shoutcast fields; it exits fullscreen before
 * filling them.
 */
package com.mivorio.dev873048.app1064954;

final class TrackInfoReadyTask implements Runnable {
	final Audio619663 audio;
	final AudioItem item;

	TrackInfoReadyTask(final Audio619663 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.exitFullscreen();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.showTrackInfoView();

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
