/*
 * Handles a Downloader result for one AudioItem. On success, the ShoutcastInfo goes to
 * owner.showTrackInfo with the item. On error, the HTML is kept in owner.lastBadHtml only for
 * error types -3 and -1; other types are ignored.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571336_6288967208$16 implements Downloader.ResultListener {
	final Audioplayer_1599571336_6288967208 owner;
	final AudioItem item;

	Audioplayer_1599571336_6288967208$16 (Audioplayer_1599571336_6288967208 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult (ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError (String html, int errorType) {
		if ((errorType == -3) || (errorType == -1)) {
			owner.lastBadHtml = html;
		}
	}
}
