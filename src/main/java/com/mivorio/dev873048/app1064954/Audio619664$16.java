package com.mivorio.dev873048.app1064954;

final class Audio619664$16 implements Downloader.ResultListener {
    final Audio619664 activity;
	final AudioItem item;

    Audio619664$16(final Audio619664 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void onResult(ShoutcastInfo result) {
			activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int type) {
		// Only types -3 and -1 keep the stream's URL. Other error types are ignored.
		if (type == -3
				|| type == -1) {
			activity.lastBadHtml = item.uri;
		}
	}

}
