/*
 * Fills the owner's track-info fields for one AudioItem from a TrackInfo result, resets the scroll
 * position, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571336_6288967208$17 implements TrackInfoListener {
	final Audioplayer_1599571336_6288967208 owner;
	final AudioItem item;

	Audioplayer_1599571336_6288967208$17 (Audioplayer_1599571336_6288967208 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year and only the
		// item's title and description.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
}
