/*
 * Receives the Shoutcast info download result for one item: on success it passes the owner, the
 * item and the info on; on error it keeps the returned HTML only for codes -3 and -1.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571186_d9849d42b8$16 implements ShoutcastInfoDownloader.DownloadListener2 {
    final Audioplayer_1599571186_d9849d42b8 owner;

    final AudioItem item;

    Audioplayer_1599571186_d9849d42b8$16(final Audioplayer_1599571186_d9849d42b8 outer, final AudioItem item) {
        this.owner = outer;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        // Any other error code is ignored, and lastBadHtml is left unchanged.
        if ((code != -3) && (code != -1)) {
            return;
        }

        owner.lastBadHtml = html;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        Audioplayer_1599571186_d9849d42b8.access$3300(owner, item, info);
    }
}
