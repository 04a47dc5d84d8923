package com.mivorio.dev873048.app1064954;

/**
 * Receives stream info lookups for one AudioItem and hands the results back to the player.
 */
final class TrackDownloadListener implements Downloader.ResultListener {
    final Audioplayer_1599571368_54759a08b0 player;
    final AudioItem item;

    TrackDownloadListener(Audioplayer_1599571368_54759a08b0 audioplayer_1599571368_54759a08b0, AudioItem audioitem) {
        player = audioplayer_1599571368_54759a08b0;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        player.showTrackInfo(item, shoutcastinfo);

    }

    @Override
    public final void onError(String s, int i) {
        // Only failure codes -3 and -1 record the message. Any other code leaves
        // lastHtml as it was.
        if (i == -3 || i == -1) {
            player.lastHtml = s;
        }

    }
}
