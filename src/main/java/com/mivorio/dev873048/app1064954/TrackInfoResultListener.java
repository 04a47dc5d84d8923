package com.mivorio.dev873048.app1064954;

final class TrackInfoResultListener implements Downloader.ResultListener {
    final Audio619659 this$0;
    final AudioItem val$item;

    TrackInfoResultListener(Audio619659 audio619659, AudioItem audioitem) {
        this.this$0 = audio619659;
        this.val$item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo audioresult) {
        this$0.showTrackInfo(val$item, audioresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 record the URL as lastFailedUrl. Other errors are ignored
        // here.
        if (i == -3 || i == -1) {
            this$0.lastFailedUrl = val$item.uri;
        }
    }
}
