package com.nordadex.dugem;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type stored under "player_type" in the app's default shared preferences,
     * STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String type = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(type);
    }
}
