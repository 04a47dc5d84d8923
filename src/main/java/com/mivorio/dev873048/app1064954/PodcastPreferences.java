/*
 * Reads the player type stored by name under PLAYER_TYPE, or STREAM when none is stored; a name
 * that matches no PlayerType makes valueOf throw.
 */
package com.mivorio.dev873048.app1064954;

import android.content.Context;

/**
 * The user's audio settings.
 */
public class PodcastPreferences {
    static final String PREFS_NAME = "com.mivorio.dev873048.app1064954.PodcastPreferences";

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, 0).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
