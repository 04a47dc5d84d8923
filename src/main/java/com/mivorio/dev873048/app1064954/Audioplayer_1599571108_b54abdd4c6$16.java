/*
 * Forwards one audio item's download status and result to the player, keeping certain status
 * messages as the player's error message.
 */
package com.mivorio.dev873048.app1064954;

final class Audioplayer_1599571108_b54abdd4c6$16 implements Downloader.ResultListener {
    final AudioItem item;

    final Audioplayer_1599571108_b54abdd4c6 player;

    @Override
    public void onStatus(String message, int currentStep) {
        // Only the messages reported with codes -3 and -1 are kept
        if (currentStep == -3 || currentStep == -1) {
            player.errorMessage = message;
        }
    }

    @Override
    public void onResult(AudioResult audioResult) {
        
            // The item given at construction is passed along, so the player handles the result for
            // that item.
            player.handleDownloadResult(item, audioResult);
        
    }

    Audioplayer_1599571108_b54abdd4c6$16(final Audioplayer_1599571108_b54abdd4c6 player, final AudioItem item) {
                super();
                this.player = player;
                this.item = item;
    }

}
