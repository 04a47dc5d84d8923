/*
 * Callback that fills Audio619663's track-info fields from a TrackInfo result plus the item's own
 * title and description, then shows the track-info view and dialog 2.
 */
package com.mivorio.dev873048.app1064954;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio619663 audio;
	final AudioItem item;

	TrackInfoLoadedListener(final Audio619663 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (ti != null) {
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.showTrackInfoView();

		audio.showingTrackInfo = true;
		audio.exitFullscreen();
		audio.showDialog(2);
	}
}
