/*
 * Relays one AudioItem's remote info download to its Audio619663 activity: a completed download
 * passes the ShoutcastInfo together with the item, and an error may store the returned URL.
 */
package com.mivorio.dev873048.app1064954;

final class ItemCallback implements RemoteInfoTask.DownloadListener2 {
	final Audio619663 audio;
	final AudioItem item;

	ItemCallback(final Audio619663 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(ShoutcastInfo data) {
		audio.onShoutcastInfoLoaded(item, data);
	}

	@Override
	public final void onDownloadError(String returnedUrl, int code) {
		// Only these failure codes record the URL
		if ((code == -3) || (code == -1)) {
			audio.lastFailedUrl = returnedUrl;
		}
	}
}
