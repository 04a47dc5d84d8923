package com.mivorio.dev873048.app1064954;

final class Audio619664$18 implements Runnable {
    final Audio619664 activity;final AudioItem item;
    Audio619664$18(final Audio619664 activity, final AudioItem item) {
        this.activity = activity;this.item = item;
    }

	@Override
	public final void run() {
		// Fallback when no track info is available: only the title and description come from the
		// item, and every other field is blank.
		activity.removeDialog(3);
		Audio619664.access$5300(activity);
		Audio619664.access$5500(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio619664.access$5100(activity);
		activity.trackInfoLoaded = true;
		activity.showDialog(2);
	}
}
