/*
 * Download callback for one AudioItem: a result goes to the activity's showTrackInfo, and for
 * error codes -3 and -1 the returned HTML is kept in lastBadHtml.
 */
package com.mivorio.dev873048.app1064954;

final class Audio619666$16 implements Downloader.ResultListener {
	final Audio619666 audio;
	final AudioItem item;

	Audio619666$16(Audio619666 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if ((errorCode == -3)
				|| (errorCode == -1)) {
			audio.lastBadHtml = html;
		}
	}
}
