/*
 * Receives audio resolution callbacks for one item and passes the result, together with that item,
 * back to the held Audioplayer_1599571296_c7f38b6c02.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571296_c7f38b6c02$16 implements AudioResolver.Listener {
    final Audioplayer_1599571296_c7f38b6c02 activity;
    final AudioItem item;

    Audioplayer_1599571296_c7f38b6c02$16(Audioplayer_1599571296_c7f38b6c02 paramAudioplayer_1599571296_c7f38b6c02, AudioItem paramAudioItem) {
        activity = paramAudioplayer_1599571296_c7f38b6c02;
        item = paramAudioItem;
    }

    @Override
    public final void onResult(AudioResult paramAudioResult) {
        // The item captured at construction is passed back, so the result stays paired with the
        // item it was requested for.
        this.activity.onAudioResolved(this.item, paramAudioResult);
    }

    @Override
    public final void onStatus(String paramString, int paramInt) {
        // only these two status codes keep their message
        if ((paramInt == -3) || (paramInt == -1))
            this.activity.statusMessage = paramString;
    }
}
