/*
 * Runnable that opens dialog 2 with only the item's title and description. It clears the artist,
 * album, year and shoutcast fields and resets the scroll, as the null-result branch of the
 * TrackInfoListener does.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571336_6288967208$18 implements Runnable {
	final Audioplayer_1599571336_6288967208 owner;
	final AudioItem item;

	Audioplayer_1599571336_6288967208$18 (Audioplayer_1599571336_6288967208 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
