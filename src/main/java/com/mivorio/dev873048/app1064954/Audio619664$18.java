/*
 * Shows the track-info dialog using only the item's title and description. It clears the pending
 * lookup, blanks the remaining fields and resets the scroll position before opening dialog 2.
 */
package com.mivorio.dev873048.app1064954;

final class Audio619664$18 implements Runnable {
    final Audio619664 activity;final AudioItem item;
    Audio619664$18(final Audio619664 activity, final AudioItem item) {
        this.activity = activity;this.item = item;
    }

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null; activity.pendingTrackItem = null;
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
