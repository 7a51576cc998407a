/*
 * Reads the user's player type from the default shared preferences by name.
 */
package com.mivorio.dev914653.app1066587;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings, in the default shared preferences.
 */
public final class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // An unset preference falls back to STREAM. A stored name that is no PlayerType makes
        // valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
