/*
 * Reads the chosen player by its stored enum name from a private preferences file, defaulting to
 * STREAM. A stored name that is not a PlayerType makes valueOf throw.
 */
package com.fennodex.lagulawasindonesia;

import android.content.Context;

/**
 * The listener's playback settings.
 */
public final class PodcastPreferences {
    /** The player the listener chose, STREAM when none was chosen. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("com.fennodex.lagulawasindonesia.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
