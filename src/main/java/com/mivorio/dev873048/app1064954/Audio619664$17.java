/*
 * Fills the activity's track-info fields from a lookup result and swaps dialog 3 for dialog 2.
 * Clearing infoTask and pendingTrackItem ends the pending request.
 */
package com.mivorio.dev873048.app1064954;

final class Audio619664$17 implements TrackInfoListener {
    final Audio619664 activity;final AudioItem item;
    Audio619664$17(final Audio619664 activity, final AudioItem item) {
        this.activity = activity;this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.infoTask = null; activity.pendingTrackItem = null;
		
		activity.trackInfoTitle = item.title;
		// With no result, the artist, album and year are set to empty strings.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
	}

}
